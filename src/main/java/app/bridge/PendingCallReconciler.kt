/*
 * Captures the server URL, auth header, device id and optional calling secret on the caller's
 * thread, and returns without any request if a required value is missing. The request itself runs
 * on a named daemon thread. A status other than 200 ends quietly. A missing "pending" object
 * dismisses the UI, and a pending entry is replayed only if it carries an object payload.
 */
package app.bridge

import android.util.Log

import app.call.IncomingCallManager
import app.call.PushMessage
import app.call.PushStore

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Asks the server for a pending incoming call and replays its payload
 * through [PushMessage.handlePayload].
 *
 * If the server reports nothing pending, any incoming-call UI still showing
 * is dismissed. Runs on a daemon thread; every failure is logged and
 * swallowed.
 */
internal object PendingCallReconciler {

    fun reconcile(push: PushMessage) {
        val context = push.context
        // Trailing slashes are trimmed, so a base URL that ends in "/" does not produce a double
        // slash before "api".
        val baseUrl = (PushStore.getApiBaseUrl(context) ?: return).trimEnd('/')
        val authHeader = PushStore.getAuthHeader(context) ?: return

        // Only the secret is optional. Server URL, auth header and device id all end the call
        // early when absent.
        val callingSecret = PushStore.getCallingDeviceSecret(context)
        val deviceId = PushStore.getCallDeviceId(context) ?: return

        Thread {
            var connection: HttpURLConnection? = null
            try {
                // A calling-device secret switches the query to the mobile endpoint.
                val callingQuery = if (callingSecret != null) "?endpoint=mobile" else ""
                val url = URL("$baseUrl/api/v1/calls/pending$callingQuery")
                connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", authHeader)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Device-ID", deviceId)
                if (callingSecret != null) {
                    setRequestProperty("X-Calling-Device-Secret", callingSecret)
                }
                // Five seconds each for connect and read, so the thread cannot hang forever on a
                // silent server.
                connectTimeout = 5_000
                readTimeout = 5_000
            }
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "reconcile pending-call: http $status")
                return@Thread
            }
            val body =
                connection.inputStream.bufferedReader().use { it.readText() }
            // optJSONObject yields null for a key that is missing, null or not an object, so all
            // three count as nothing pending. A body that is not valid JSON ends in the catch.
            val pending = JSONObject(body).optJSONObject("pending")
            if (pending == null) {
                // Nothing is pending for this callee: dismiss any incoming-call
                // UI that is still showing.
                val cleared = IncomingCallManager.dismissIfPostedRecently(context, System.currentTimeMillis())
                if (cleared) {
                    Log.i(TAG, "reconcile: server says none \u2192 dismissing leaked incoming-call UI")
                }
                return@Thread
            }
            // A pending entry without an object payload is neither replayed nor dismissed.
            val payload = pending.optJSONObject("payload") ?: return@Thread
            Log.i(TAG, "reconcile: recovered a missed incoming-call wake")
            // The payload is turned back into a string to go through the same entry point as a
            // push.
            push.handlePayload(payload.toString())
        } catch (e: Exception) {
            Log.d(TAG, "reconcile pending-call failed (non-fatal): ${e.message}")
        } finally {
            // Runs on every exit path, including the early returns.
            connection?.disconnect()
        }
        }.apply {
            name = "acme-reconcile"
            isDaemon = true
            start()
        }
    }

    private const val TAG = "AcmePushReconcile"
}
