/*
 * Suspends to report whether the module's contact repository holds any contact at all.
 */
package expo.modules.contacts.next

suspend fun hasAnyContacts(module: ContactsNextModule): Boolean = Contact.hasAny(module.contactRepository)
