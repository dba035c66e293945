package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactTypeForCompanyGet : () -> KType {
  /**
   * typeOf rather than nullableTypeOf, because the Contact argument is cast without `?`.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
