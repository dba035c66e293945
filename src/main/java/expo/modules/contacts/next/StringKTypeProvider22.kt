/*
 * Supplies the reflected nullable String type as a KType through a no-argument function object.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKTypeProvider22 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
