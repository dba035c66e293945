package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the nullable `String` argument.
 */
internal object StringTypeForDepartmentSet : () -> KType {
  /**
   * Nullable type, agreeing with the setters' `as String?` cast on args[1].
   */
  override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
