/*
 * Supplies the reflected, non-nullable KType of Contact each time it is invoked.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForJobTitleGet : () -> KType {
  override fun invoke(): KType = typeOf<Contact>()
}
