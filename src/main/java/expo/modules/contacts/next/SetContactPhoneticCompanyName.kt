/*
 * Forwards args[1] to phoneticCompanyName.set on the Contact at args[0]; args must hold at least
 * two elements.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class SetContactPhoneticCompanyName : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? =
    (args[0] as Contact).phoneticCompanyName.set(args[1] as String?)
}
