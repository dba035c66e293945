/*
 * Casts args[0] to Contact and returns whatever its delete call gives.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteContact(args: Array<Any?>): Any? {
  val contact = args[0] as Contact
  return contact.delete()
}
