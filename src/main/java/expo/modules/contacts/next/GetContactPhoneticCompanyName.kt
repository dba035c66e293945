/*
 * Fetches phoneticCompanyName.get() from the Contact at args[0]; any other argument type fails the
 * cast.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

class GetContactPhoneticCompanyName : suspend CoroutineScope.(Array<Any?>) -> Any? {
  override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    return (args[0] as Contact).phoneticCompanyName.get()
  }
}
