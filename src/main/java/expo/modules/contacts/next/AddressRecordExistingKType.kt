/*
 * Returns on invoke the KType of AddressRecord.Existing, resolved by typeOf from its reified type
 * argument.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.AddressRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AddressRecordExistingKType : () -> KType {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): KType = typeOf<AddressRecord.Existing>()
}
