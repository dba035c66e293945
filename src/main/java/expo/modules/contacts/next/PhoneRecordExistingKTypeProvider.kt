/*
 * Function object with no parameters that returns the KType of PhoneRecord.Existing, the variant
 * that the update and delete phone actions take.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.PhoneRecord
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object PhoneRecordExistingKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<PhoneRecord.Existing>()
}
