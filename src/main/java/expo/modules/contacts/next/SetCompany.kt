package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * Expects [Contact, String?], and null is forwarded to set as is.
 */
internal suspend fun CoroutineScope.setCompany(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  val name = args[1] as String?
  return contact.company.set(name)
}
