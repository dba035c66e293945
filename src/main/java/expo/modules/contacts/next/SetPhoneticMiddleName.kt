package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * Expects args as [Contact, String?], and a mismatched type throws ClassCastException.
 */
internal suspend fun CoroutineScope.setPhoneticMiddleName(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  val name = args[1] as String?
  return contact.phoneticMiddleName.set(name)
}
