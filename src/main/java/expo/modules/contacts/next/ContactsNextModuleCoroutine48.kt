package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * Expects args as [Contact, String?], and a mismatched type throws ClassCastException.
 */
internal suspend fun CoroutineScope.contactsNextModuleCoroutine48(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  val name = args[1] as String?
  val property = contact.phoneticMiddleName
  return property.set(name)
}
