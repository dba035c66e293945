/*
 * Supplies the Expo Promise KType, non-nullable, on every call to this zero-argument function.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider7 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Promise>()
}
