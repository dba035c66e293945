/*
 * Supplies the KType for String?, whose nullable marker lets null through.
 */
package ca.dorbeza.mobile.autofill

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExpoAutofillProviderModuleAsyncFunction25 : () -> KType {
    override fun invoke() = typeOf<String?>()
}
