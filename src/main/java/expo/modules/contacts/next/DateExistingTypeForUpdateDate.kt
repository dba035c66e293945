/*
 * When invoked, gives the KType of DateRecord.Existing, the nested record class, built by typeOf
 * each time.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DateExistingTypeForUpdateDate : () -> KType {
  override fun invoke(): KType {
    return typeOf<DateRecord.Existing>()
  }
}
