/*
 * A no-argument function object returning the KType of Contact through typeOf.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForGetAllUrlAddresses : () -> KType { override fun invoke(): KType = typeOf<Contact>() }
