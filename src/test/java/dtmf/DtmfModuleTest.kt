/*
 * Checks that ExpoDtmfTones calls resolve: prepareDtmf returns true, then a digit and a dialer
 * symbol play, and a clip from a missing file is still accepted and can be stopped afterwards.
 */
package dtmf

import ca.dorbeza.mobile.host.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DtmfModuleTest {
    private val js = JsHost().start()

    @Test
    fun preparedTonesPlay() {
        assertEquals(true, js.call("ExpoDtmfTones", "prepareDtmf").value)
        assertFalse(js.call("ExpoDtmfTones", "playDtmf", "5").rejected)
        assertFalse(js.call("ExpoDtmfTones", "playDialerDtmf", "#").rejected)
    }

    @Test
    fun aClipThatFailsToLoadIsReleased() {
        assertFalse(js.call("ExpoDtmfTones", "playClip", "file:///nowhere/missing.ogg").rejected)
        assertFalse(js.call("ExpoDtmfTones", "stopClip").rejected)
    }
}
