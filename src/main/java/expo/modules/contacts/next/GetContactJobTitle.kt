/*
 * Returns jobTitle.get() for the Contact found at args[0].
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class GetContactJobTitle : suspend CoroutineScope.(Array<Any?>) -> Any? {
  /**
   * If the first argument is not a Contact, the cast throws ClassCastException.
   */
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    return (args[0] as Contact).jobTitle.get()
  }
}
