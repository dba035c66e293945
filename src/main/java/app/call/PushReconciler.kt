package app.call

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object PushReconciler {
  /**
   * Kick off a background reconcile: ask the API whether there's still a live incoming
   * call for this device and, if so, replay it through the push payload handler. No-op
   * when the API base URL, auth header or device id is missing.
   */
  fun reconcile(push: PushMessage) {
    val context = push.context
    val apiBase = PushStore.getApiBaseUrl(context) ?: return
    // Trimming means a trailing slash on the base doesn't double up with the "/api" path.
    val baseUrl = apiBase.trimEnd('/')
    val auth = PushStore.getAuthHeader(context) ?: return
    // The calling secret is optional. The other three values are required.
    val callingSecret = PushStore.getCallingDeviceSecret(context)
    val deviceId = PushStore.getCallDeviceId(context) ?: return

    // The network call runs off the caller's thread. As a daemon, it never keeps the process
    // alive.
    Thread {
      fetchPendingCall(callingSecret, baseUrl, context, push, auth, deviceId)
    }.apply { name = "demo-reconcile"; isDaemon = true }.start()
  }

  private fun fetchPendingCall(
    callingSecret: String?,
    baseUrl: String,
    context: Context,
    push: PushMessage,
    auth: String,
    deviceId: String
  ) {
    var conn: HttpURLConnection? = null
    try {
      val url =
        if (callingSecret != null) "$baseUrl/api/v1/calls/pending?endpoint=mobile"
        else "$baseUrl/api/v1/calls/pending"
      conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        setRequestProperty("Authorization", auth)
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-Device-ID", deviceId)
        if (callingSecret != null) setRequestProperty("X-Calling-Device-Secret", callingSecret)
        // The 5 s connect and read limits bound how long this thread can hang.
        connectTimeout = 5000
        readTimeout = 5000
      }
      val code = conn.responseCode
      // Any non-200 status, 204 included, leaves the current UI untouched.
      if (code != HttpURLConnection.HTTP_OK) {
        Log.d("DemoPushReconcile", "reconcile pending-call: http $code")
        return
      }
      val body = conn.inputStream.bufferedReader().use { it.readText() }
      val pending = JSONObject(body).optJSONObject("pending")
      // A missing or null "pending" means the server has no call, so any recently posted
      // incoming-call UI is dismissed.
      if (pending == null) {
        // Nothing is pending on the server: dismiss any incoming-call UI still showing.
        if (IncomingCallManager.dismissIfPostedRecently(context, System.currentTimeMillis())) {
          Log.i("DemoPushReconcile", "reconcile: server says none → dismissing leaked incoming-call UI")
        }
        return
      }
      // A pending entry without a payload is ignored.
      val payload = pending.optJSONObject("payload") ?: return
      Log.i("DemoPushReconcile", "reconcile: recovered a missed incoming-call wake")
      push.handlePayload(payload.toString())
    } catch (e: Exception) {
      // Every failure is only logged, and no retry is made.
      Log.d("DemoPushReconcile", "reconcile pending-call failed (non-fatal): ${e.message}")
    } finally {
      conn?.disconnect()
    }
  }
}
