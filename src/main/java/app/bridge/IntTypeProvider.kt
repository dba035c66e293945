/*
 * Returns the reflected KType for non-null Int each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProvider : () -> KType {
    override fun invoke() = typeOf<Int>()
}
