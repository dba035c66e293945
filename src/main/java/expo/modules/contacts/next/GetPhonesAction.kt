package expo.modules.contacts.next

/**
 * Suspends on contact.phones.getAll and returns its result, giving all of a contact's phones.
 */
internal class GetPhonesAction {
  suspend operator fun invoke(contact: Contact) = contact.phones.getAll()
}
