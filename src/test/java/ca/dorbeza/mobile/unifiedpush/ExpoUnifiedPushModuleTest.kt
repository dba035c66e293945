/*
 * Drives the UnifiedPush module through JsHost against Robolectric's package manager, broadcasts,
 * notifications and alarms, and against a local PushServer. A distributor is faked by installing a
 * package with a receiver for the REGISTER action. The tests then send the connector's broadcasts
 * with the token taken from the last REGISTER intent. Module events are read from the host's event
 * list, filtered by module and name, and the keep-alive test stops services and the server in a
 * finally block.
 */
package ca.dorbeza.mobile.unifiedpush

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.os.PowerManager
import android.provider.Settings
import appserver.PushServer
import ca.dorbeza.mobile.host.JsHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoUnifiedPushModuleTest {
    private val js = JsHost().start()
    private val nm = js.app.getSystemService(NotificationManager::class.java)

    private fun events(name: String) = js.events.filter { it.module == "ExpoUnifiedPush" && it.name == name }.map { it.body }

    /** A distributor app is installed on the device. */
    private fun installDistributor() {
        // An exported receiver with the REGISTER filter is what distributor discovery finds.
        val receiver = ComponentName("org.example.distributor", "org.example.distributor.Register")
        val pm = shadowOf(js.app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = receiver.packageName })
        pm.addOrUpdateReceiver(ActivityInfo().apply { packageName = receiver.packageName; name = receiver.className; exported = true })
        pm.addIntentFilterForReceiver(receiver, IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
    }

    /** The token that the connector's last register call gave the distributor. */
    private fun lastToken() = shadowOf(js.app).broadcastIntents
        .last { it.action == "org.unifiedpush.android.distributor.REGISTER" }.getStringExtra("token")!!

    @Test
    fun registerSavesTheFirstDistributorAndAsksItForAnEndpoint() {
        // Without a distributor, register still resolves, but no distributor is saved.
        assertEquals(false, js.call("ExpoUnifiedPush", "isDistributorAvailable").value)
        assertFalse(js.call("ExpoUnifiedPush", "register", "browser-1").rejected)
        assertNull(js.call("ExpoUnifiedPush", "getDistributor").value)

        installDistributor()
        assertEquals(true, js.call("ExpoUnifiedPush", "isDistributorAvailable").value)
        assertFalse(js.call("ExpoUnifiedPush", "register", "browser-1").rejected)
        assertEquals("org.example.distributor", js.call("ExpoUnifiedPush", "getDistributor").value)
        // The REGISTER request is a broadcast aimed at the distributor's package.
        assertTrue(shadowOf(js.app).broadcastIntents.any {
            it.action == "org.unifiedpush.android.distributor.REGISTER" && it.`package` == "org.example.distributor"
        })
        assertFalse(js.call("ExpoUnifiedPush", "unregister", "browser-1").rejected)
    }

    @Test
    fun theDistributorsBroadcastsFeedThePipelineAndTheModuleEvents() {
        // The app goes to the background first, so the broadcasts arrive with MainActivity stopped
        // and the process reported as cached.
        js.home()
        installDistributor()
        js.call("ExpoUnifiedPush", "register", "browser-1")
        // Sends a connector action to the app's own package with the current token, then pumps so
        // the receiver and anything it starts get to run.
        fun distributor(action: String, extra: String = "", value: String = "", message: ByteArray? = null) {
            js.app.sendBroadcast(Intent("org.unifiedpush.android.connector.$action").setPackage(js.app.packageName)
                .putExtra("token", lastToken()).putExtra(extra, value).putExtra("bytesMessage", message))
            js.pump()
        }
        // The endpoint reaches JavaScript as an onNewEndpoint event.
        distributor("NEW_ENDPOINT", "endpoint", "https://push.example/e1")
        assertEquals(listOf(mapOf("endpoint" to "https://push.example/e1")), events("onNewEndpoint"))

        distributor("MESSAGE", message = """{"type":"sms_wake","notificationId":"up-1"}""".toByteArray())
        // A message of type sms_wake posts a notification tagged with its notificationId and
        // reaches CallKit's onMessage with the raw payload.
        assertTrue(nm.activeNotifications.any { it.tag == "up-1" })
        val message = js.events.single { it.module == "CallKit" && it.name == "onMessage" }.body as Map<*, *>
        assertEquals("up-1", JSONObject(message["payload"] as String).getString("notificationId"))

        distributor("UNREGISTERED")
        assertEquals(1, events("onUnregistered").size)
        // This registration sends a new REGISTER intent, so lastToken reads its token for the
        // failure broadcast.
        js.call("ExpoUnifiedPush", "register", "browser-2")
        distributor("REGISTRATION_FAILED", "reason", "NETWORK")
        assertEquals(listOf(mapOf("reason" to "NETWORK")), events("onRegistrationFailed"))
    }

    @Test
    fun withoutKeepAliveASwipeStopsDeliveryUntilTheAppIsOpened() {
        val server = PushServer("Bearer t0k", "dev-1", keepAliveMs = 200)
        try {
            // Keep-alive on swipe is on by default.
            assertEquals(true, js.call("ExpoUnifiedPush", "getKeepAliveOnSwipe").value)
            js.call("ExpoUnifiedPush", "setKeepAliveOnSwipe", false)
            assertEquals(false, js.call("ExpoUnifiedPush", "getKeepAliveOnSwipe").value)
            // The captured generation is passed back to startForegroundSSE.
            val generation = js.call("ExpoUnifiedPush", "captureForegroundSSESessionGeneration").value
            js.call("ExpoUnifiedPush", "startForegroundSSE", server.streamUrl, "Bearer t0k", server.baseUrl, "dev-1", generation)
            assertTrue(js.until { server.streamsOpened == 1 })

            // The user swipes the app's task away: delivery stops and says so.
            js.services.last().onTaskRemoved(null)
            // Removing the task stops the service and leaves notification 9002 shown.
            assertTrue(js.until { !WiggForegroundSSEService.isRunning() })
            assertTrue(nm.activeNotifications.any { it.id == 9002 })
            // The heartbeat does not bring it back.
            val alarms = shadowOf(js.app.getSystemService(AlarmManager::class.java))
            // Only alarms whose intent carries the heartbeat action are fired.
            alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == "ca.dorbeza.mobile.SSE_HEARTBEAT" }
                .forEach { alarms.fireAlarm(it) }
            // Waits the full 500 ms on a condition that never holds, so a restart would have time
            // to happen.
            js.until(500) { false }
            assertFalse(WiggForegroundSSEService.isRunning())

            // Opening the app resumes delivery.
            js.main.pause().resume()
            // Pausing and resuming MainActivity counts as opening the app: a second stream opens
            // and notification 9002 is removed.
            assertTrue(js.until { server.streamsOpened == 2 })
            assertFalse(nm.activeNotifications.any { it.id == 9002 })
        } finally {
            // Stops the SSE service and closes the server even when a check fails, so neither runs
            // into later tests.
            js.stopServices()
            server.close()
        }
    }

    @Test
    fun batteryOptimisationIsReportedAndItsPromptOpened() {
        // Under Robolectric the app starts out not exempt.
        assertEquals(false, js.call("ExpoUnifiedPush", "isIgnoringBatteryOptimizations").value)
        assertFalse(js.call("ExpoUnifiedPush", "requestIgnoreBatteryOptimizations").rejected)
        // The request starts the system settings screen for this package.
        val prompt = shadowOf(js.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        assertEquals("package:ca.dorbeza.mobile", prompt.dataString)
        // Once the power manager reports the exemption, the module reports it too.
        shadowOf(js.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(js.app.packageName, true)
        assertEquals(true, js.call("ExpoUnifiedPush", "isIgnoringBatteryOptimizations").value)
    }
}
