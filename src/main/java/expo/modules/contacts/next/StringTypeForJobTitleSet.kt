/*
 * Returns the KType of String?, whose isMarkedNullable is true.
 */
package expo.modules.contacts.next

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeForJobTitleSet : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
