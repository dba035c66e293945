/*
 * A Function0 object whose invoke yields the non-nullable KType of Contact, built with typeOf.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object ContactTypeForUpdatePhone : Function0<KType> {
  override fun invoke(): KType = typeOf<Contact>()
}
