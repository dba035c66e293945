/*
 * Passes a CreateContactRecord to contact.update and returns its result; it must run inside a
 * coroutine.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.contact.CreateContactRecord

internal class UpdateContactAction {
  suspend operator fun invoke(contact: Contact, record: CreateContactRecord) =
    contact.update(record)
}
