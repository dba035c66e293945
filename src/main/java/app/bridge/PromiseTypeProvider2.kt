/*
 * Returns the reflected KType of expo's Promise when invoked with no arguments.
 */
package app.bridge

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider2 : () -> KType {
    override fun invoke() = typeOf<Promise>()
}
