/*
 * Drives the foreground SSE service through the ExpoUnifiedPush module against a local push
 * server, with the app in the background. One test checks that a wake frame becomes a tagged
 * notification and a CallKit onMessage event. Another checks that an incoming-call frame rings and
 * that a held call is fetched on reconnect. Other tests check that stop clears the stored URL,
 * that dropped, forced and automatic reconnects each open a new stream, and that a refused auth
 * header ends in FAILED_AUTH without retries.
 */
package ca.dorbeza.mobile.unifiedpush

import android.app.NotificationManager
import app.call.IncomingCallManager
import appserver.PushServer
import ca.dorbeza.mobile.host.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WiggForegroundSSEServiceTest {
    private val server = PushServer("Bearer t0k", "dev-1", keepAliveMs = 200)
    private val js = JsHost().start()
    private val nm = js.app.getSystemService(NotificationManager::class.java)

    init {
        // The app is in the background: wakes are posted natively.
        js.home()
    }

    @After
    fun end() {
        js.stopServices()
        server.close()
    }

    /**
     * Reads a fresh generation before each start and asserts that the start call is not rejected.
     */
    private fun start(auth: String = "Bearer t0k") {
        val generation = js.call("ExpoUnifiedPush", "captureForegroundSSESessionGeneration").value
        assertFalse(js.call("ExpoUnifiedPush", "startForegroundSSE", server.streamUrl, auth, server.baseUrl, "dev-1", generation).rejected)
    }

    private fun state() = (js.call("ExpoUnifiedPush", "getForegroundSSEState").value as Map<*, *>)["state"]

    /**
     * Builds a server frame: the wake JSON sits as a string under message, with time given in
     * whole seconds.
     */
    private fun frame(wake: String) =
        JSONObject().put("event", "message").put("message", wake).put("time", System.currentTimeMillis() / 1000).toString()

    /**
     * Ringing means a notification with the incoming-call id that carries a full-screen intent;
     * the same id without one does not count.
     */
    private fun ringing() = nm.activeNotifications.any { it.id == IncomingCallManager.NOTIFICATION_ID && it.notification.fullScreenIntent != null }

    @Test
    fun startConnectsAndAWakeFrameBecomesANotificationAndAnEvent() {
        start()
        assertTrue(js.until { state() == "CONNECTED" })
        assertEquals(true, js.call("ExpoUnifiedPush", "isForegroundSSERunning").value)
        assertTrue(js.events.any { it.name == "onForegroundSSEStatus" && (it.body as Map<*, *>)["connected"] == true })
        server.send(frame("""{"type":"sms_wake","notificationId":"w1"}"""))
        assertTrue(js.until { nm.activeNotifications.any { it.tag == "w1" } })
        // single also proves the wake reached CallKit exactly once; its payload is the wake JSON
        // carried as a string.
        val message = js.events.single { it.module == "CallKit" && it.name == "onMessage" }.body as Map<*, *>
        assertEquals("w1", JSONObject(message["payload"] as String).getString("notificationId"))
    }

    @Test
    fun anIncomingCallFrameRingsAndAMissedCallIsRecoveredOnConnect() {
        js.call("CallKit", "setCallingSessionActive", true)
        start()
        // Connected, and the server has said nothing is pending.
        assertTrue(js.until { server.pendingAnswered == 1 })
        server.send(frame("""{"type":"incoming_call","callId":"c1"}"""))
        assertTrue(js.until { ringing() })

        // The server ends c1 and holds c2, rung while the stream was down: the reconnect asks for it.
        server.send(frame("""{"type":"call_recheck","callId":"c1"}"""))
        assertTrue(js.until { !ringing() })
        // c2 is held before the drop, so only the query made on reconnect can deliver it; the
        // count of two streams confirms that a reconnect happened.
        server.holdPendingCall("""{"type":"incoming_call","callId":"c2"}""")
        server.dropStreams()
        assertTrue(js.until { ringing() })
        assertEquals(2, server.streamsOpened)
    }

    @Test
    fun stopEndsTheServiceAndClearsTheStoredUrl() {
        start()
        assertTrue(js.until { state() == "CONNECTED" })
        assertFalse(js.call("ExpoUnifiedPush", "stopForegroundSSE").rejected)
        assertTrue(js.until { js.call("ExpoUnifiedPush", "isForegroundSSERunning").value == false })
        // After stop no URL stays stored, so no restart path has a config to start from.
        assertNull(WiggForegroundSSEService.getStoredUrl(js.app))
        assertEquals("STOPPED", state())
    }

    @Test
    fun aDroppedStreamReconnects() {
        start()
        assertTrue(js.until { server.streamsOpened == 1 && state() == "CONNECTED" })
        server.dropStreams()
        assertTrue(js.until { server.streamsOpened == 2 && state() == "CONNECTED" })
        // The transition log must record the drop as a stream-closed entry, not just show a new
        // connection.
        val kinds = (js.call("ExpoUnifiedPush", "getForegroundSSEState").value as Map<*, *>)["transitions"] as List<*>
        assertTrue(kinds.any { (it as Map<*, *>)["kind"] == "stream-closed" })
    }

    @Test
    fun forcedAndAutomaticReconnectsOpenANewStream() {
        start()
        assertTrue(js.until { server.streamsOpened == 1 && state() == "CONNECTED" })
        assertFalse(js.call("ExpoUnifiedPush", "forceReconnectForegroundSSE").rejected)
        assertTrue(js.until { server.streamsOpened == 2 && state() == "CONNECTED" })
        assertFalse(js.call("ExpoUnifiedPush", "autoReconnectForegroundSSE").rejected)
        assertTrue(js.until { server.streamsOpened == 3 && state() == "CONNECTED" })
    }

    @Test
    fun aRefusedAuthHeaderStopsReconnecting() {
        start(auth = "Bearer wrong")
        assertTrue(js.until { state() == "FAILED_AUTH" })
        // This wait never succeeds; it gives retries 1.5 s, after which the server must still
        // count no opened stream.
        js.until(1_500) { false }
        assertEquals(0, server.streamsOpened)
        assertEquals("FAILED_AUTH", state())
    }
}
