/*
 * Suspends to write a nullable value into the contact's middleName property through set.
 */
package expo.modules.contacts.next

suspend fun setMiddleName(
  contact: Contact,
  value: String?
) = contact.middleName.set(value)
