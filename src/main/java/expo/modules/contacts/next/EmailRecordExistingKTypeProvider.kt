/*
 * No-argument function object whose invoke returns the KType of EmailRecord.Existing, the nested
 * existing-email type.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.EmailRecord
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object EmailRecordExistingKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<EmailRecord.Existing>()
}
