/*
 * Stops the ringtone and settles the given promise, resolving null on success or rejecting with
 * ERR_STOP_RINGTONE and the exception.
 */
package app.bridge

import expo.modules.kotlin.Promise

class StopRingtoneAction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(p1: Array<Any?>, p2: Promise) {
        try {
            RingtonePlayer.stop()
            p2.resolve(null)
        } catch (e: Exception) {
            p2.reject("ERR_STOP_RINGTONE", e.message, e)
        }
    }

}
