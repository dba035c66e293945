/*
 * A Function0 whose invoke returns the KType of Contact, created by typeOf on every call.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object ContactTypeForGetPhones : Function0<KType> {
  override fun invoke(): KType = typeOf<Contact>()
}
