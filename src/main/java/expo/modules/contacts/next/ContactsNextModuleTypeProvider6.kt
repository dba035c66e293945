package expo.modules.contacts.next

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Supplies the type of the `Contact` argument.
 */
internal object ContactsNextModuleTypeProvider6 : () -> KType {
  /**
   * Non-nullable, since the matching coroutine casts args[0] without allowing null.
   */
  override fun invoke(): KType = Reflection.typeOf(Contact::class.java)
}
