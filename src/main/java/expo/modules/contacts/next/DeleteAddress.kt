/*
 * Unpacks a contact and an existing address from positional arguments, returning the result of
 * deleting that address from the contact's addresses.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.AddressRecord
import kotlinx.coroutines.CoroutineScope

suspend fun deleteAddress(
    scope: CoroutineScope,
    arguments: Array<Any?>,
): Any? {
    val contact: Contact = arguments[0] as Contact
    val address: AddressRecord.Existing = arguments[1] as AddressRecord.Existing
    return contact.addresses.delete(address)
}
