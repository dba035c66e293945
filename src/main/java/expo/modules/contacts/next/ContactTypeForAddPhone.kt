/*
 * A Function0 whose invoke returns the non-nullable KType of Contact, built with reified typeOf.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object ContactTypeForAddPhone : Function0<KType> {
  override fun invoke(): KType = typeOf<Contact>()
}
