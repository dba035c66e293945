/*
 * Checks that the foreground SSE service reconnects by itself after its process ends, as long as
 * the user never stopped it. The setup starts a stream through the ExpoUnifiedPush module and
 * waits for the server to count one stream. It then ends the services without calling
 * stopForegroundSSE. Each test triggers one path (a boot broadcast, the heartbeat alarm or the
 * watchdog work) and expects a second stream with the service running again. After an explicit
 * stop, none of these paths opens a stream.
 */
package ca.dorbeza.mobile.unifiedpush

import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import appserver.PushServer
import ca.dorbeza.mobile.host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The service comes back on its own after the process is gone: boot, heartbeat alarm, watchdog. */
@RunWith(RobolectricTestRunner::class)
class RestartTest {
    private val server = PushServer("Bearer t0k", "dev-1", keepAliveMs = 200)
    private val js = JsHost().start()

    /** A user start that connected, then the process ends (no stop: the stored config stays). */
    @Before
    fun runThenDie() {
        // The generation is read before the start and passed to startForegroundSSE as its last
        // argument.
        val generation = js.call("ExpoUnifiedPush", "captureForegroundSSESessionGeneration").value
        js.call("ExpoUnifiedPush", "startForegroundSSE", server.streamUrl, "Bearer t0k", server.baseUrl, "dev-1", generation)
        assertTrue(js.until { server.streamsOpened == 1 })
        js.stopServices()
        assertFalse(WiggForegroundSSEService.isRunning())
    }

    @After
    fun end() {
        js.stopServices()
        server.close()
    }

    /**
     * Stream counts are cumulative: the setup opened stream 1, so a restart must bring the total
     * to exactly 2, and the service must be running again.
     */
    private fun reconnected() = js.until { server.streamsOpened == 2 && WiggForegroundSSEService.isRunning() }

    @Test
    fun bootRestartsFromTheStoredConfig() {
        js.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(reconnected())
    }

    @Test
    fun theHeartbeatAlarmRestartsAStoppedService() {
        val alarms = shadowOf(js.app.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one scheduled alarm carries the heartbeat action, so the
        // stopped service must have left that one alarm behind.
        val heartbeat = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "ca.dorbeza.mobile.SSE_HEARTBEAT" }
        alarms.fireAlarm(heartbeat)
        assertTrue(reconnected())
    }

    @Test
    fun theWatchdogWorkerRestartsAStoppedService() {
        WiggServiceWatchdog.scheduleImmediate(js.app)
        // The work waits for a network; the device tells WorkManager's callback it has one.
        val cm = js.app.getSystemService(ConnectivityManager::class.java)
        // The capabilities are set only after WorkManager has registered a network callback, so
        // the change reaches a listener.
        assertTrue(js.until { shadowOf(cm).networkCallbacks.isNotEmpty() })
        val caps = ShadowNetworkCapabilities.newInstance()
        for (c in listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED,
                NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN)) shadowOf(caps).addCapability(c)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertTrue(reconnected())
    }

    @Test
    fun nothingRestartsAfterAStop() {
        js.call("ExpoUnifiedPush", "stopForegroundSSE")
        js.pump()
        js.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        WiggServiceWatchdog.scheduleImmediate(js.app)
        // The condition never holds, so this waits the full 1_000 ms for any restart to show up
        // before the streams are counted.
        js.until(1_000) { false }
        assertEquals(1, server.streamsOpened)
        assertFalse(WiggForegroundSSEService.isRunning())
    }
}
