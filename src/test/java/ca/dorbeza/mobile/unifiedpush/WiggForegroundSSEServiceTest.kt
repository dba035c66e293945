package ca.dorbeza.mobile.unifiedpush

import app.call.PushDisplay
import appserver.PushServer
import ca.dorbeza.mobile.host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WiggForegroundSSEServiceTest {
    private val server = PushServer("Bearer t0k", "dev-1", keepAliveMs = 200)
    private val js = JsHost().start()

    @After
    fun end() {
        js.stopServices()
        server.close()
    }

    private fun start(auth: String = "Bearer t0k") {
        val generation = js.call("ExpoUnifiedPush", "captureForegroundSSESessionGeneration").value
        assertFalse(js.call("ExpoUnifiedPush", "startForegroundSSE", server.streamUrl, auth, server.baseUrl, "dev-1", generation).rejected)
    }

    private fun state() = (js.call("ExpoUnifiedPush", "getForegroundSSEState").value as Map<*, *>)["state"]

    @Test
    fun startConnectsAndAWakeFrameReachesThePipeline() {
        start()
        assertTrue(js.pumpUntil { state() == "CONNECTED" })
        assertEquals(true, js.call("ExpoUnifiedPush", "isForegroundSSERunning").value)
        assertTrue(js.events.any { it.name == "onForegroundSSEStatus" && (it.body as Map<*, *>)["connected"] == true })
        server.send("""{"event":"message","message":"{\"type\":\"sms_wake\",\"id\":\"w1\"}","time":1700000000}""")
        assertTrue(js.pumpUntil { PushDisplay.seen.any { "w1" in it } })
    }

    @Test
    fun stopEndsTheServiceAndClearsTheStoredUrl() {
        start()
        assertTrue(js.pumpUntil { state() == "CONNECTED" })
        assertFalse(js.call("ExpoUnifiedPush", "stopForegroundSSE").rejected)
        assertTrue(js.pumpUntil { js.call("ExpoUnifiedPush", "isForegroundSSERunning").value == false })
        assertNull(WiggForegroundSSEService.getStoredUrl(js.app))
        assertEquals("STOPPED", state())
    }

    @Test
    fun aDroppedStreamReconnects() {
        start()
        assertTrue(js.pumpUntil { server.streamsOpened == 1 && state() == "CONNECTED" })
        server.dropStreams()
        assertTrue(js.pumpUntil { server.streamsOpened == 2 && state() == "CONNECTED" })
        val kinds = (js.call("ExpoUnifiedPush", "getForegroundSSEState").value as Map<*, *>)["transitions"] as List<*>
        assertTrue(kinds.any { (it as Map<*, *>)["kind"] == "stream-closed" })
    }

    @Test
    fun aRefusedAuthHeaderStopsReconnecting() {
        start(auth = "Bearer wrong")
        assertTrue(js.pumpUntil { state() == "FAILED_AUTH" })
        assertEquals(0, server.streamsOpened)
    }
}
