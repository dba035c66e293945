/*
 * Supplies Contact's reflected KType each time this singleton function object is invoked.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactTypeProvider14 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Contact>()
  }
}
