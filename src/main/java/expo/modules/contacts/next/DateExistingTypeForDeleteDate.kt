/*
 * Returns the KType of the nested class DateRecord.Existing, which typeOf builds anew on each
 * invoke.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DateExistingTypeForDeleteDate : () -> KType {
  override fun invoke(): KType {
    return typeOf<DateRecord.Existing>()
  }
}
