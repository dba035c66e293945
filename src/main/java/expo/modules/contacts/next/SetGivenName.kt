/*
 * Suspends to write a nullable value into the contact's givenName property through set.
 */
package expo.modules.contacts.next

suspend fun setGivenName(
  contact: Contact,
  value: String?
) = contact.givenName.set(value)
