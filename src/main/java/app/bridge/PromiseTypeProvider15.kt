/*
 * Returns the reflected KType of expo's Promise each time it is invoked.
 */
package app.bridge

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider15 : () -> KType {
    override fun invoke() = typeOf<Promise>()
}
