/*
 * Suspends and returns what the contact's urlAddresses getAll call yields.
 */
package expo.modules.contacts.next

internal suspend fun getAllUrlAddresses(contact: Contact) = contact.urlAddresses.getAll()
