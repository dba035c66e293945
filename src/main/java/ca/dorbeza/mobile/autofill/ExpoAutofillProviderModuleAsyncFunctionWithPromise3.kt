/*
 * Returns the KType for a non-nullable String through a no-argument function.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunctionWithPromise3 : () -> KType {
    override fun invoke() = typeOf<String>()
}
