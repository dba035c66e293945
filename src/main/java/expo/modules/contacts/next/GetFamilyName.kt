/*
 * Suspends to read the contact's family name through its familyName property's get.
 */
package expo.modules.contacts.next

suspend fun getFamilyName(contact: Contact) = contact.familyName.get()
