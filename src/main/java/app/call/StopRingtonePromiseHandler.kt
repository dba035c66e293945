/*
 * Stops the ringtone and settles the Promise passed as the second parameter. On success it
 * resolves with null. If stopping throws, it rejects with ERR_STOP_RINGTONE, the exception's
 * message and the exception itself.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function2

internal class StopRingtonePromiseHandler : Function2<Array<Any?>, Promise, Unit> {
  fun stopRingtone(args: Array<Any?>, promise: Promise) {
    try {
      RingtonePlayer.stop()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("ERR_STOP_RINGTONE", e.message, e)
    }
  }

  override operator fun invoke(args: Array<Any?>, promise: Promise) = stopRingtone(args, promise)
}
