/*
 * Unpacks a contact and a new address from positional arguments, returning the result of adding it
 * to the contact's addresses.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.AddressRecord
import kotlinx.coroutines.CoroutineScope

suspend fun addAddress(
    scope: CoroutineScope,
    arguments: Array<Any?>,
): Any? {
    val contact: Contact = arguments[0] as Contact
    val address: AddressRecord.New = arguments[1] as AddressRecord.New
    return contact.addresses.add(address)
}
