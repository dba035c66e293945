/*
 * When invoked, returns the KType of Contact, built by typeOf each time.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForGetAllNicknames : () -> KType {
  override fun invoke(): KType {
    return typeOf<Contact>()
  }
}
