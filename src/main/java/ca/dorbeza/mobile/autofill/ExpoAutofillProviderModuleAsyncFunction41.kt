/*
 * Supplies, when invoked, the Kotlin KType describing a non-nullable String.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction41 : () -> KType {
    override fun invoke() = typeOf<String>()
}
