/*
 * Unpacks a contact and a new date from positional arguments, returning the result of adding it to
 * the contact's dates.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlinx.coroutines.CoroutineScope

suspend fun addDate(
    scope: CoroutineScope,
    arguments: Array<Any?>,
): Any? {
    val contact: Contact = arguments[0] as Contact
    val date: DateRecord.New = arguments[1] as DateRecord.New
    return contact.dates.add(date)
}
