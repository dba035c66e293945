package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlinx.coroutines.CoroutineScope

// args[0] is the contact, args[1] the date record to update
internal suspend fun CoroutineScope.updateDate(args: Array<Any?>): Any? {
  val thisRef = args[0]
  // A null or non-Existing record throws here, before the contact is touched.
  val existing = args[1] as DateRecord.Existing
  return (thisRef as Contact).dates.update(existing)
}
