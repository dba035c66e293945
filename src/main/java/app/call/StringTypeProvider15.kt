/*
 * Supplies the KType of non-nullable String each time this zero-argument function runs.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider15 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<String>()
}
