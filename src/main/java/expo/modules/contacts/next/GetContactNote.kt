/*
 * Returns note.get() for the Contact at args[0]; any other first argument makes the cast throw.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class GetContactNote : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    return (args[0] as Contact).note.get()
  }
}
