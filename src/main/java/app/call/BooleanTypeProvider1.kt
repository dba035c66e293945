/*
 * Supplies the KType for non-nullable Boolean whenever this zero-argument function is invoked.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider1 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Boolean>()
}
