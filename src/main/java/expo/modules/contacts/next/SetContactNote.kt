/*
 * Hands args[1] as String? to note.set on the Contact at args[0]; a null value passes the cast.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class SetContactNote : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? =
    (args[0] as Contact).note.set(args[1] as String?)
}
