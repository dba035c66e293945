/*
 * Returns the reflected KType for non-null Int each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeProvider3 : () -> KType {
    override fun invoke() = typeOf<Int>()
}
