/*
 * Supplies the non-nullable String KType each time it is invoked.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider7 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
