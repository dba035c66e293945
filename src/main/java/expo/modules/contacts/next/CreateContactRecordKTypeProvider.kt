/*
 * No-argument function object yielding the KType of CreateContactRecord, so callers need no
 * reified type parameter.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.contact.CreateContactRecord
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object CreateContactRecordKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<CreateContactRecord>()
}
