package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

/**
 * Only args[0] is used, and the getter's value is returned directly.
 */
internal suspend fun CoroutineScope.getDepartment(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  return contact.department.get()
}
