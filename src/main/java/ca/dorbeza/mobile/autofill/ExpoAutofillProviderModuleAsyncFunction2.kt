/*
 * Produces the KType of non-nullable String each time it is invoked.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction2 : () -> KType {
    override fun invoke() = typeOf<String>()
}
