/*
 * Returns the reflected KType for non-null Int when invoked with no arguments.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProvider2 : () -> KType {
    override fun invoke() = typeOf<Int>()
}
