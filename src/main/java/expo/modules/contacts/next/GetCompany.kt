package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * args[0] must be a Contact, or the cast throws ClassCastException.
 */
internal suspend fun CoroutineScope.getCompany(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  return contact.company.get()
}
