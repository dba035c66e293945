/*
 * Supplies, when invoked, the Kotlin KType describing a non-nullable Boolean.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction35 : () -> KType {
    override fun invoke() = typeOf<Boolean>()
}
