/*
 * Returns the non-nullable Boolean KType each time this zero-argument function is called.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider2 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Boolean>()
}
