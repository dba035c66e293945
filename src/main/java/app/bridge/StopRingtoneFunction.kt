/*
 * Takes the promise from the first array slot, stops the ringtone, then resolves null or rejects
 * with ERR_STOP_RINGTONE and the exception's message.
 */
package app.bridge

import expo.modules.kotlin.Promise

class StopRingtoneFunction : (Array<Any?>) -> Unit {
    override fun invoke(args: Array<Any?>) {
        // The cast happens before the try, so a null or non-Promise first element throws here,
        // before anything settles.
        val promise = args[0] as Promise
        try {
            RingtonePlayer.stop()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("ERR_STOP_RINGTONE", e.message, e)
        }
    }

}
