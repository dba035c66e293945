package app.call

import android.content.Context

/**
 * A push transport as [PushDisplay] and [PushReconciler] see it: the context to post with, the
 * way back into the transport's pipeline for a recovered payload, and the bridge to JS.
 */
interface PushMessage {
  val context: Context

  /** Runs [payload] through the transport's pipeline as if it had just been received. */
  fun handlePayload(payload: String)

  /** Hands the wake to JS with the calling-session generation it was checked against. */
  fun emitToJs(payload: String, callingSessionGeneration: String?)
}
