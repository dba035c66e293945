package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForCompanySet : () -> KType {
  /**
   * Non-nullable type, the counterpart of the `as Contact` cast on args[0].
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
