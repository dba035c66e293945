/*
 * Each invocation returns the Kotlin reflection type for Contact.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForNoteGet : () -> KType {
  override fun invoke(): KType = typeOf<Contact>()
}
