/*
 * Returns the reflected KType of Contact each time this function object is invoked.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeProvider16 : () -> KType { override fun invoke(): KType = typeOf<Contact>() }
