/*
 * Works as a function object whose invoke call returns Contact's reflected KType.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeProvider162 : () -> KType { override fun invoke(): KType = typeOf<Contact>() }
