package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForPhoneticFamilyNameSet : () -> KType {
  /**
   * Non-nullable, so this argument pairs with an `as Contact` cast, which rejects null.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
