/*
 * Suspends and returns whatever the getAll call on the contact's relations accessor yields.
 */
package expo.modules.contacts.next

internal suspend fun getAllRelations(contact: Contact) = contact.relations.getAll()
