package app.dalrefen

import android.app.KeyguardManager
import ca.dorbeza.mobile.host.JsHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DalreFenModuleTest {
    private val js = JsHost().start()

    private fun screenLock(on: Boolean) =
        shadowOf(js.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

    @Test
    fun wrapSetThenReadBackBehindThePrompt() {
        screenLock(true)
        assertEquals("resolved null", js.call("ExpoDalreFen", "setWrap", "d3JhcC1rZXk=").toString())
        assertEquals(true, js.call("ExpoDalreFen", "hasWrap").value)
        assertEquals(mapOf("ok" to true, "wrap" to "d3JhcC1rZXk="), js.call("ExpoDalreFen", "getWrap").value)

        assertEquals("resolved null", js.call("ExpoDalreFen", "clearWrap").toString())
        assertEquals(false, js.call("ExpoDalreFen", "hasWrap").value)
        assertEquals(mapOf("ok" to false, "reason" to "unavailable"), js.call("ExpoDalreFen", "getWrap").value)
    }

    @Test
    fun cancelledPromptAnswersAsTheModuleSays() {
        screenLock(true)
        js.userAccepts = false
        assertEquals("SET_WRAP_CANCELLED", js.call("ExpoDalreFen", "setWrap", "a").code)
        assertEquals(false, js.call("ExpoDalreFen", "hasWrap").value)

        js.userAccepts = true
        js.call("ExpoDalreFen", "setWrap", "a")
        js.userAccepts = false
        assertEquals(mapOf("ok" to false, "reason" to "cancelled"), js.call("ExpoDalreFen", "getWrap").value)
        // A cancelled replacement keeps the stored wrap readable.
        assertEquals("SET_WRAP_CANCELLED", js.call("ExpoDalreFen", "setWrap", "b").code)
        js.userAccepts = true
        assertEquals(mapOf("ok" to true, "wrap" to "a"), js.call("ExpoDalreFen", "getWrap").value)
    }

    @Test
    fun withoutScreenLockNothingIsWrapped() {
        assertEquals("NO_CREDENTIAL_SET", js.call("ExpoDalreFen", "setWrap", "a").code)
        val probe = js.call("ExpoDalreFen", "probeSupport").value as Map<*, *>
        assertEquals(false, probe["supported"])
        assertEquals("no_credential_set", probe["reason"])
        assertEquals(false, probe["hasDeviceCredential"])
    }

    @Test
    fun probeSupportFields() {
        screenLock(true)
        assertEquals(
            mapOf(
                "supported" to true,
                "apiLevel" to 35,
                "hasBiometric" to true,
                "biometricStrength" to "strong",
                "hasDeviceCredential" to true,
            ),
            js.call("ExpoDalreFen", "probeSupport").value,
        )
    }
}
