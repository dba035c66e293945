/*
 * Returns the result of getting all addresses of the contact given as the first argument.
 */
package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

suspend fun getAllAddresses(
    scope: CoroutineScope,
    arguments: Array<Any?>,
): Any? {
    val contact = arguments[0] as Contact
    return contact.addresses.getAll()
}
