/*
 * Passes an existing phone record to contact.phones.delete and returns its result; it must run in
 * a coroutine.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.PhoneRecord

internal class DeletePhoneAction {
  suspend operator fun invoke(contact: Contact, existing: PhoneRecord.Existing) =
    contact.phones.delete(existing)
}
