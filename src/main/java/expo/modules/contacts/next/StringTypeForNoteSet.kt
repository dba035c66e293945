/*
 * Each call yields typeOf<String?>(), the nullable String reflection type.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeForNoteSet : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
