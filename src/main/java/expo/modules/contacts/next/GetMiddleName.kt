/*
 * Suspends to read the contact's middle name through its middleName property's get.
 */
package expo.modules.contacts.next

suspend fun getMiddleName(contact: Contact) = contact.middleName.get()
