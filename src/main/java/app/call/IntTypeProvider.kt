/*
 * Supplies the non-nullable Int KType each time this zero-argument function is called.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntTypeProvider : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Int>()
}
