/*
 * No-argument function object that returns the non-nullable KType of String through typeOf.
 */
package expo.modules.contacts.next

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("ClassName")
internal object StringKTypeProvider : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
