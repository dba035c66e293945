package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

suspend fun getAllAddresses(
    scope: CoroutineScope,
    arguments: Array<Any?>,
): Any? {
    // A null or non-Contact first argument makes this cast throw.
    val typedArguments = arguments[0] as Contact
    val addresses = typedArguments.addresses.getAll()
    return addresses
}
