package ca.dorbeza.mobile

import ca.dorbeza.mobile.host.JsHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startBootsAndRegistersTheModules() {
        val js = JsHost().start()
        assertTrue(js.main.get().isFinishing.not())
        assertTrue(js.host.moduleNames.containsAll(listOf("ExpoNativeCrypto", "ExpoDtmfTones")))
        assertTrue("argon2id" in js.host.definition("ExpoNativeCrypto").functions)
    }
}
