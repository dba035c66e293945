/*
 * Supplies the KType of nullable String? on every call to this function.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider17 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String?>()
}
