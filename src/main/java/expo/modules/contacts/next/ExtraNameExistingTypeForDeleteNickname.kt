package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.ExtraNameRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies ExtraNameRecord.Existing, the record type passed to nickname deletes.
 */
object ExtraNameExistingTypeForDeleteNickname : () -> KType {
  override fun invoke(): KType {
    return typeOf<ExtraNameRecord.Existing>()
  }
}
