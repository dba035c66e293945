package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForDepartmentSet : () -> KType {
  /**
   * typeOf gives a non-nullable type, the same as every Contact provider here.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
