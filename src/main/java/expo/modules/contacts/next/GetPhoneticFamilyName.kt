package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * Reads only args[0] and returns the getter's result unchanged.
 */
internal suspend fun CoroutineScope.getPhoneticFamilyName(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  return contact.phoneticFamilyName.get()
}
