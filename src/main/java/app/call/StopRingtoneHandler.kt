/*
 * Stops the ringtone and settles the Promise taken from the first argument. On success it resolves
 * with null. If stopping throws, it rejects with ERR_STOP_RINGTONE and the exception's message.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function1

internal class StopRingtoneHandler : Function1<Array<Any?>, Unit> {
  fun stopRingtone(args: Array<Any?>) {
    val promise = args[0] as Promise
    try {
      RingtonePlayer.stop()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("ERR_STOP_RINGTONE", e.message, e)
    }
  }

  override operator fun invoke(args: Array<Any?>) = stopRingtone(args)
}
