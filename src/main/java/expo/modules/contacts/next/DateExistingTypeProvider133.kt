package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies DateRecord.Existing type; callers get a fresh KType per invocation.
 */
object DateExistingTypeProvider133 : () -> KType {
  override fun invoke(): KType {
    return typeOf<DateRecord.Existing>()
  }
}
