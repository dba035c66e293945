/*
 * Returns the reflected KType for non-null Boolean each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider2 : () -> KType {
    override fun invoke() = typeOf<Boolean>()
}
