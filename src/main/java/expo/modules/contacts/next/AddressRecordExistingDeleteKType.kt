/*
 * Returns on invoke the KType of AddressRecord.Existing built by typeOf, the same type
 * AddressRecordExistingKType returns.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.AddressRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AddressRecordExistingDeleteKType : () -> KType {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): KType = typeOf<AddressRecord.Existing>()
}
