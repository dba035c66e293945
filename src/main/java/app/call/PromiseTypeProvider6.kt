/*
 * Returns the KType of the non-nullable Expo Promise whenever this function is called.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider6 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Promise>()
}
