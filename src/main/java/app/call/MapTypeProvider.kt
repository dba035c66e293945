/*
 * Supplies the KType of Map<String, Any?>, including its type arguments, on each invocation.
 */
package app.call

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider : Function0<KType> {
  override operator fun invoke(): KType = typeOf<Map<String, Any?>>()
}
