/*
 * Supplies the reflected KType of PatchContactRecord from the records.contact package.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.contact.PatchContactRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PatchContactRecordType : () -> KType {
  override fun invoke(): KType = typeOf<PatchContactRecord>()
}
