/*
 * Drives the CallKit module through a JsHost under Robolectric, calling its methods by name as JS
 * would. It then checks the results against the native state they change: LockedCallsStore,
 * PushStore, BadgeManager and IncomingCallManager. The three tests cover settings and the
 * calling-session lifecycle, resetting pooled API connections against a loopback HTTP server, and
 * app visibility and teardown when the host is destroyed.
 */
package app.call

import badge.BadgeManager
import ca.dorbeza.mobile.host.JsHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.sun.net.httpserver.HttpServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CallKitModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own host, and ctx is that
     * host's application, which the stores are read with.
     */
    private val js = JsHost().start()
    private val ctx = js.app

    @Test
    fun settingsRoundTrip() {
        // A session is opened first because setLockedCallsLevel answers "no_session" without one,
        // as the last line checks; its generation is kept to compare with the next session's.
        js.call("CallKit", "setCallingSessionActive", true)
        val generation = js.call("CallKit", "getCallingSessionGeneration").value as String
        assertEquals("stored", js.call("CallKit", "setLockedCallsLevel", "visual_only").value)
        // A level outside the accepted set answers "invalid" and leaves the stored "visual_only"
        // untouched.
        assertEquals("invalid", js.call("CallKit", "setLockedCallsLevel", "loud").value)
        assertEquals("visual_only", LockedCallsStore.getLevel(ctx))

        // The arguments are the auth header, a base URL, a device id and the calling device
        // secret; the header and secret are read back below, and the names map is read back by its
        // entry key.
        assertEquals(true, js.call("CallKit", "storePushCredentials", "Bearer t", "http://127.0.0.1:9", "dev-1", "s3cret").value)
        js.call("CallKit", "storeContactNamesMap", """{"version":1,"entries":{"ab":"Alice"}}""")
        assertEquals("Bearer t", PushStore.getAuthHeader(ctx))
        assertEquals("s3cret", PushStore.getCallingDeviceSecret(ctx))
        assertEquals("Alice", PushStore.getContactNamesMap(ctx)?.get("ab").toString())

        js.call("CallKit", "setBadgeCount", 3)
        assertEquals(3, js.call("CallKit", "getBadgeCount").value)
        assertEquals(3, BadgeManager.count)
        // A negative count is stored as 0 and clears the launcher badge.
        js.call("CallKit", "setBadgeCount", -4)
        assertEquals(0, js.call("CallKit", "getBadgeCount").value)
        assertEquals(0, BadgeManager.count)

        // The secret is cleared on its own first; clearAllStoredData then clears the auth header
        // and the names map as well.
        js.call("CallKit", "clearCallingDeviceSecret")
        assertNull(PushStore.getCallingDeviceSecret(ctx))
        js.call("CallKit", "clearAllStoredData")
        assertNull(PushStore.getAuthHeader(ctx))
        assertNull(PushStore.getContactNamesMap(ctx))

        // Ending the session drops its locked level; a new session gets a new generation.
        js.call("CallKit", "setCallingSessionActive", false)
        assertNull(js.call("CallKit", "getCallingSessionGeneration").value)
        js.call("CallKit", "setCallingSessionActive", true)
        assertNotEquals(generation, js.call("CallKit", "getCallingSessionGeneration").value)
        assertNull(LockedCallsStore.getLevel(ctx))
        js.call("CallKit", "setCallingSessionActive", false)
        // With the session ended, setting a level is refused with "no_session" instead of being
        // stored.
        assertEquals("no_session", js.call("CallKit", "setLockedCallsLevel", "full").value)
    }

    @Test
    fun resetClosesTheApiConnectionsToAHost() {
        // Port 0 lets the system pick a free loopback port; the handler answers every path with
        // 204 and, through the length of -1, no body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        server.start()
        try {
            val port = server.address.port
            assertEquals(true, js.call("CallKit", "isApiConnectionResetEnabled").value)
            // Before any request there is no pooled connection to this host and port, so the reset
            // reports "none".
            assertEquals("none", js.call("CallKit", "resetApiConnections", "127.0.0.1", port).value)
            // A request through the app's shared client leaves a pooled connection to the host.
            val request = Request.Builder().url("http://127.0.0.1:$port/ping").build()
            OkHttpClientProvider.getOkHttpClient().newCall(request).execute().close()
            assertEquals("closed", js.call("CallKit", "resetApiConnections", "127.0.0.1", port).value)
        } finally {
            // stop(0) shuts the server down without a grace period, and runs even when an
            // assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun appVisibilityAndModuleEnd() {
        // The module's static instance is set while the host holds it and cleared once the host is
        // destroyed.
        assertNotNull(CallKitModule.instance)
        js.call("CallKit", "setAppVisible", true)
        assertEquals(true, IncomingCallManager.isAppVisible())
        // Destroying the host ends the module, and with it app visibility goes back to false.
        js.host.destroy()
        assertEquals(false, IncomingCallManager.isAppVisible())
        assertNull(CallKitModule.instance)
    }
}
