/*
 * Returns the reflected KType for non-null String each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider10 : () -> KType {
    override fun invoke() = typeOf<String>()
}
