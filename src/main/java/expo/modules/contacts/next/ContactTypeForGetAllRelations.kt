/*
 * Invoking this object returns the non-nullable KType of Contact from typeOf.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeForGetAllRelations : () -> KType {
  override fun invoke(): KType {
    return typeOf<Contact>()
  }
}
