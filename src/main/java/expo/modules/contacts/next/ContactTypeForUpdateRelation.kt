/*
 * Invoking this object returns the KType of Contact, built by typeOf.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForUpdateRelation : () -> KType { override fun invoke(): KType = typeOf<Contact>() }
