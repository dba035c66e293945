/*
 * Supplies the KType of the Expo Promise, non-nullable, whenever this function is called.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PromiseTypeProvider9 : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Promise>()
}
