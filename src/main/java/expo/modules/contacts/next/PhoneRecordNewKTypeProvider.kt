/*
 * Returns the KType of PhoneRecord.New, the variant that AddPhoneAction takes, from a no-argument
 * invoke.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.PhoneRecord
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object PhoneRecordNewKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<PhoneRecord.New>()
}
