/*
 * Returns on invoke the KType of DateRecord.New, resolved by typeOf from its reified type
 * argument.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.DateRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DateRecordNewKType : () -> KType {
    @OptIn(ExperimentalStdlibApi::class)
    override fun invoke(): KType = typeOf<DateRecord.New>()
}
