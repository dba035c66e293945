/*
 * Stops the ringtone and settles the given promise, resolving null on success or rejecting with
 * ERR_STOP_RINGTONE and the exception.
 */
package app.bridge

import expo.modules.kotlin.Promise

class StopRingtoneAction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        try {
            RingtonePlayer.stop()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_STOP_RINGTONE", e.message, e)
        }
    }

}
