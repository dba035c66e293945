/*
 * Suspends to write a nullable value into the contact's familyName property through set.
 */
package expo.modules.contacts.next

suspend fun setFamilyName(
  contact: Contact,
  value: String?
) = contact.familyName.set(value)
