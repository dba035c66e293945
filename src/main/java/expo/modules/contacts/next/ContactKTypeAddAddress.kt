/*
 * Returns the KType of Contact from typeOf, the same as ContactKType.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactKTypeAddAddress : () -> KType {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): KType = typeOf<Contact>()
}
