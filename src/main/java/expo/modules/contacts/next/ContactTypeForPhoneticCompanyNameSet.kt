/*
 * Returns typeOf<Contact>(), exposed as a function object with no parameters.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForPhoneticCompanyNameSet : () -> KType {
  override fun invoke(): KType = typeOf<Contact>()
}
