/*
 * Returns the KType of nullable String, so it differs from the non-null providers.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider20 : () -> KType {
    override fun invoke() = typeOf<String?>()
}
