/*
 * Every PushPayloadHandler call passes this object as its PushCallbacks, which supplies the
 * application context, emitToJs and handlePayload. Endpoint, registration-failure and
 * unregistration events go to ExpoUnifiedPushModule only when its instance exists, and are
 * otherwise dropped. The instance argument is never used.
 */
package ca.dorbeza.mobile.unifiedpush

import app.bridge.ExpoPushCoreModule
import app.bridge.PushCallbacks
import app.bridge.PushPayloadHandler

import android.content.Context

import rb.a_2
import rb.e_2

import sb.b_2
import sb.c_2

/**
 * UnifiedPush receiver.
 *
 * Handles distributor lifecycle events and routes incoming push payloads
 * through the shared PushPayloadHandler pipeline.
 */
class WiggPushService : e_2(), PushCallbacks {

  /**
   * A null module instance drops the payload. Exceptions are swallowed so payload processing
   * continues.
   */
  override fun emitToJs(payload: String, callingSessionGeneration: String?) {
    try {
      ExpoPushCoreModule.instance
        ?.sendIncomingMessage(payload, callingSessionGeneration)
    } catch (_: Exception) {
      // JS module not available.
    }
  }

  override val context: Context get() = applicationContext

  override fun handlePayload(payload: String) {
    PushPayloadHandler.process(this, payload)
  }

  override fun onMessage(message: c_2, instance: String) {
    // The bytes from message.a() are decoded as UTF-8 before processing.
    val jsonString = message.a().toString(Charsets.UTF_8)
    PushPayloadHandler.process(this, jsonString)
  }

  override fun onNewEndpoint(endpoint: b_2, instance: String) {
    ExpoUnifiedPushModule.instance
      ?.emitNewEndpoint(endpoint.a())
  }

  override fun onRegistrationFailed(reason: a_2, instance: String) {
    // Only the reason's name is forwarded.
    ExpoUnifiedPushModule.instance
      ?.emitRegistrationFailed(reason.name)
  }

  override fun onUnregistered(instance: String) {
    ExpoUnifiedPushModule.instance
      ?.emitUnregistered()
  }
}
