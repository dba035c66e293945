/*
 * Returns the reflected KType of Contact when invoked, the same result as ContactKTypeProvider.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object ContactKTypeProvider113 : Function0<KType> {
  override fun invoke(): KType = typeOf<Contact>()
}
