/*
 * Acts as a no-argument function yielding the non-nullable String KType.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction31 : () -> KType {
    override fun invoke() = typeOf<String>()
}
