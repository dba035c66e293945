/*
 * Passes an existing phone record to contact.phones.update and returns its result, suspending
 * while that call runs.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.PhoneRecord

internal class UpdatePhoneAction {
  suspend operator fun invoke(contact: Contact, existing: PhoneRecord.Existing) =
    contact.phones.update(existing)
}
