/*
 * Every PushDisplay.displayPush call passes this object as its PushMessage, which supplies the
 * application context, emitToJs and handlePayload. Endpoint, registration-failure and
 * unregistration events go to ExpoUnifiedPushModule only when its instance exists, and are
 * otherwise dropped. The instance argument is never used.
 */
package ca.dorbeza.mobile.unifiedpush

import app.call.CallKitModule
import app.call.PushDisplay
import app.call.PushMessage

import android.content.Context

import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService

import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage as UnifiedPushMessage

/**
 * UnifiedPush receiver.
 *
 * Handles distributor lifecycle events and routes incoming push payloads
 * through the shared PushDisplay pipeline.
 */
class WiggPushService : PushService(), PushMessage {

  /**
   * A null module instance drops the payload. Exceptions are swallowed so payload processing
   * continues.
   */
  override fun emitToJs(payload: String, callingSessionGeneration: String?) {
    try {
      CallKitModule.instance
        ?.emitMessage(payload, callingSessionGeneration)
    } catch (_: Exception) {
      // JS module not available.
    }
  }

  override val context: Context get() = applicationContext

  override fun handlePayload(payload: String) {
    PushDisplay.displayPush(this, payload)
  }

  override fun onMessage(message: UnifiedPushMessage, instance: String) {
    // The bytes from message.content are decoded as UTF-8 before processing.
    val jsonString = message.content.toString(Charsets.UTF_8)
    PushDisplay.displayPush(this, jsonString)
  }

  override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
    ExpoUnifiedPushModule.instance
      ?.emitNewEndpoint(endpoint.url)
  }

  override fun onRegistrationFailed(reason: FailedReason, instance: String) {
    // Only the reason's name is forwarded.
    ExpoUnifiedPushModule.instance
      ?.emitRegistrationFailed(reason.name)
  }

  override fun onUnregistered(instance: String) {
    ExpoUnifiedPushModule.instance
      ?.emitUnregistered()
  }
}
