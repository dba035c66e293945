/*
 * Returns the KType of Map<String, Any?>, which has String keys and nullable values of any type.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapStringAnyTypeProvider : () -> KType {
    override fun invoke() = typeOf<Map<String, Any?>>()
}
