/*
 * Returns typeOf<Contact>() as a KType from a function object with no parameters.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForJobTitleSet : () -> KType {
  override fun invoke(): KType = typeOf<Contact>()
}
