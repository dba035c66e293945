package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.ExtraNameRecord
import kotlinx.coroutines.CoroutineScope

// args[0] is the contact, args[1] the new extra name record
internal suspend fun CoroutineScope.addNickname(args: Array<Any?>): Any? {
  val thisRef = args[0]
  // Only a New record passes this cast; an Existing one throws here.
  val newName = args[1] as ExtraNameRecord.New
  return (thisRef as Contact).extraNames.add(newName)
}
