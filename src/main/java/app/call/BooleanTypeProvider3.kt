/*
 * Supplies the KType of non-nullable Boolean on every call to this zero-argument function.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider3 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Boolean>()
}
