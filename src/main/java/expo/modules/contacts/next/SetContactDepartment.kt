/*
 * Calls department.set with args[1] (a String or null) on the Contact at args[0] and returns its
 * result.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class SetContactDepartment : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? =
    (args[0] as Contact).department.set(args[1] as String?)
}
