/*
 * No-argument function object whose invoke returns the reflected KType of Contact through typeOf.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object ContactKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<Contact>()
}
