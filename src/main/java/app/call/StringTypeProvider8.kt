/*
 * Returns the KType of non-nullable String whenever this is called.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider8 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
