package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForPhoneticFamilyNameGet : () -> KType {
  /**
   * Non-nullable, because the receiving coroutine casts args[0] with `as Contact`, not `as
   * Contact?`.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
