/*
 * Suspends to return the contact count taken from the module's contact repository.
 */
package expo.modules.contacts.next

suspend fun getContactCount(module: ContactsNextModule): Int = Contact.getCount(module.contactRepository)
