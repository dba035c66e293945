/*
 * Passes an existing email record to contact.emails.delete and returns its result; it suspends, so
 * it needs a coroutine.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.EmailRecord

internal class DeleteEmailAction {
  suspend operator fun invoke(contact: Contact, existing: EmailRecord.Existing) =
    contact.emails.delete(existing)
}
