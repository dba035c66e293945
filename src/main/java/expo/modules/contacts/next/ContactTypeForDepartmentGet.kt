package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForDepartmentGet : () -> KType {
  /**
   * This is a non-nullable type, because args[0] is cast with `as Contact`, which fails on null.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
