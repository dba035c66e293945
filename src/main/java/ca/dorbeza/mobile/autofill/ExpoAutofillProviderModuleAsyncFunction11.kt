/*
 * Supplies, when invoked, the Kotlin KType describing a non-nullable Double.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction11 : () -> KType {
    override fun invoke() = typeOf<Double>()
}
