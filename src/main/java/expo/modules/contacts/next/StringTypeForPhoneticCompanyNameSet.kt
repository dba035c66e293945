/*
 * Supplies the KType for a String value that may also be null.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeForPhoneticCompanyNameSet : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
