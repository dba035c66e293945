package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.ExtraNameRecord
import kotlinx.coroutines.CoroutineScope

// args[0] is the contact, args[1] the extra name record to delete
internal suspend fun CoroutineScope.deleteNickname(args: Array<Any?>): Any? {
  val thisRef = args[0]
  // Only an Existing record passes; a New record or null throws before deletion.
  val existing = args[1] as ExtraNameRecord.Existing
  return (thisRef as Contact).extraNames.delete(existing)
}
