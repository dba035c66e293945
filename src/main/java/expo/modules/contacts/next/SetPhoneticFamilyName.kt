package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * A null name reaches set unchanged, while a non-String throws ClassCastException.
 */
internal suspend fun CoroutineScope.setPhoneticFamilyName(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  val name = args[1] as String?
  return contact.phoneticFamilyName.set(name)
}
