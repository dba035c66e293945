/*
 * Supplies the KType of non-nullable String whenever this zero-argument function is called.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider19 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
