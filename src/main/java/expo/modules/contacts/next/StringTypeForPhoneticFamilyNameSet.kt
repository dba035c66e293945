package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the nullable `String` argument.
 */
internal object StringTypeForPhoneticFamilyNameSet : () -> KType {
  /**
   * Nullable, because the matching setter casts args[1] with `as String?`.
   */
  override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
