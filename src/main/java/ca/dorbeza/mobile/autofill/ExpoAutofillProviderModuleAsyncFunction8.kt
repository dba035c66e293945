/*
 * Supplies the KType for Double?, whose nullable marker lets null through.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction8 : () -> KType {
    override fun invoke() = typeOf<Double?>()
}
