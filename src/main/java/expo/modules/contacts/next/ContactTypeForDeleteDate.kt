/*
 * When invoked, gives the KType of Contact, computed by typeOf on each call.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForDeleteDate : () -> KType {
  override fun invoke(): KType {
    return typeOf<Contact>()
  }
}
