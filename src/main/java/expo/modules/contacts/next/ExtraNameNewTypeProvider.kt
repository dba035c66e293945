package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.ExtraNameRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies ExtraNameRecord.New, the record type used when adding an entry.
 */
object ExtraNameNewTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<ExtraNameRecord.New>()
  }
}
