/*
 * Sets jobTitle on the Contact at args[0] to args[1], which may be null; args needs two elements.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class SetContactJobTitle : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? =
    (args[0] as Contact).jobTitle.set(args[1] as String?)
}
