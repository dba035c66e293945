/*
 * Returns the KType for a non-nullable Double through a no-argument function.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction14 : () -> KType {
    override fun invoke() = typeOf<Double>()
}
