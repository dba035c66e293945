/*
 * Invoking this object yields the KType of Contact, built by typeOf.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForAddUrlAddress : () -> KType { override fun invoke(): KType = typeOf<Contact>() }
