/*
 * A no-argument function that returns the KType of Set<ContactField>; typeOf keeps the element
 * type, which a plain Class object would lose.
 */
package expo.modules.contacts.next

import expo.modules.contacts.next.records.fields.ContactField
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ContactFieldSetKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<Set<ContactField>>()
}
