package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlinx.coroutines.CoroutineScope

// args[0] is the contact, args[1] the date record to delete
internal suspend fun CoroutineScope.deleteDate(args: Array<Any?>): Any? {
  val thisRef = args[0]
  // A null or non-Existing record throws here, before any delete is attempted.
  val existing = args[1] as DateRecord.Existing
  return (thisRef as Contact).dates.delete(existing)
}
