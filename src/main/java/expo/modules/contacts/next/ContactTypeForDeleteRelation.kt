/*
 * A no-argument function object that returns Contact's KType built by typeOf.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForDeleteRelation : () -> KType { override fun invoke(): KType = typeOf<Contact>() }
