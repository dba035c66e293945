package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the nullable `String` argument.
 */
internal object StringTypeForPhoneticMiddleNameSet : () -> KType {
  /**
   * nullableTypeOf is used so a null name is accepted, matching the `as String?` cast.
   */
  override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
