package expo.modules.contacts.next

import kotlinx.coroutines.CoroutineScope

// args[0] is the contact
internal suspend fun CoroutineScope.getAllNicknames(args: Array<Any?>): Any? {
  // Reads extraNames; a null or non-Contact argument throws before any read.
  return (args[0] as Contact).extraNames.getAll()
}
