package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the nullable `String` argument.
 */
internal object StringTypeForCompanySet : () -> KType {
  /**
   * Nullable, so a null second argument matches the `as String?` cast.
   */
  override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
