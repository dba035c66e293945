/*
 * Supplies the non-nullable KType of the Expo Promise each time it is invoked.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider5 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Promise>()
}
