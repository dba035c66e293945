/*
 * Another no-argument function object returning the reflected KType of Contact, the same as
 * ContactKTypeProvider.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object ContactKTypeProvider1 : Function0<KType> {
  override fun invoke(): KType = typeOf<Contact>()
}
