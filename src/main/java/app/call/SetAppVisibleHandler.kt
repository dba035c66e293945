/*
 * Casts the first argument to Boolean and sets it as IncomingCallManager's app-visible flag. An
 * empty array, null or a non-Boolean value throws.
 */
package app.call

import kotlin.jvm.functions.Function1

internal class SetAppVisibleHandler : Function1<Array<Any?>, Unit> {
  fun handle(args: Array<Any?>) {
    val visible = args[0] as Boolean
    IncomingCallManager.setAppVisible(visible)
  }

  override operator fun invoke(args: Array<Any?>) = handle(args)
}
