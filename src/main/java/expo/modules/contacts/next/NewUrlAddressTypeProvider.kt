package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.UrlAddressRecord
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Describes UrlAddressRecord.New, the parameter type that addUrlAddress takes.
 */
object NewUrlAddressTypeProvider : () -> KType { override fun invoke(): KType = typeOf<UrlAddressRecord.New>() }
