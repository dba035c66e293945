/*
 * Supplies the non-null PhoneRecord.Existing KType through a stateless singleton usable wherever a
 * Function0<KType> is expected, and builds the type afresh on each invoke.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.PhoneRecord
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object PhoneRecordExistingTypeForDeletePhone : Function0<KType> {
  /**
   * Same KType as PhoneRecordExistingKTypeProvider; matches DeletePhoneAction's existing
   * parameter.
   */
  override fun invoke(): KType = typeOf<PhoneRecord.Existing>()
}
