/*
 * Suspends and reads the contact's given name through the get call on its givenName field.
 */
package expo.modules.contacts.next

internal suspend fun getGivenName(contact: Contact) = contact.givenName.get()
