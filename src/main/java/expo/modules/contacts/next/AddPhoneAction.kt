/*
 * Hands a new phone record to contact.phones.add and returns its result; call it from a coroutine.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.PhoneRecord

internal class AddPhoneAction {
  suspend operator fun invoke(contact: Contact, phone: PhoneRecord.New) =
    contact.phones.add(phone)
}
