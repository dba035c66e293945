package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForPhoneticMiddleNameSet : () -> KType {
  /**
   * typeOf yields a non-nullable type, matching the unchecked Contact cast in the coroutines.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
