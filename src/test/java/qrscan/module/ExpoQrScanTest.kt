/*
 * Tests the ExpoQrScan module. It covers permission answers as the user declines and then accepts,
 * the code events the scanner view sends for frames shown to the camera, the error raised without
 * permission, and the decoder's handling of row padding.
 */
package qrscan.module

import android.Manifest
import ca.dorbeza.mobile.host.JsHost
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import device.Camera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoQrScanTest {
    private val js = JsHost().start()

    /** A camera frame (luminance, [stride] bytes a row) showing a QR code of [text]. */
    private fun qrFrame(text: String, size: Int = 240, stride: Int = size): Camera.Frame {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Dark modules become 0 and light ones -1 (0xFF as a signed byte). Columns past size in
        // each stride-wide row are padding and are filled as light. With stride 256 and size 240,
        // the buffer is 61_440 bytes.
        val y = ByteArray(stride * size) { i -> if (i % stride < size && matrix[i % stride, i / stride]) 0 else -1 }
        return Camera.Frame(y, stride, size, size)
    }

    /**
     * Collects only events from the view, as name and body pairs in arrival order.
     */
    private fun scanned() = js.events.filter { it.module == "view" }.map { it.name to it.body }

    @Test
    fun cameraPermissionDeniedThenGranted() {
        assertEquals("undetermined", (js.call("ExpoQrScan", "getCameraPermissionsAsync").value as Map<*, *>)["status"])
        js.userAccepts = false
        val denied = js.call("ExpoQrScan", "requestCameraPermissionsAsync").value as Map<*, *>
        assertEquals(listOf("denied", false), listOf(denied["status"], denied["granted"]))
        js.userAccepts = true
        val granted = js.call("ExpoQrScan", "requestCameraPermissionsAsync").value as Map<*, *>
        assertEquals(listOf("granted", true), listOf(granted["status"], granted["granted"]))
    }

    @Test
    fun viewSendsEachNewCodeOnce() {
        shadowOf(js.app).grantPermissions(Manifest.permission.CAMERA)
        val view = js.view("ExpoQrScan", mapOf("active" to true, "analyzing" to true))
        Camera.show(qrFrame("otpauth://totp/a?secret=JBSWY3DP"))
        Camera.show(qrFrame("otpauth://totp/a?secret=JBSWY3DP"))
        // Two frames of the same code followed by a blank, all-light frame yield a single event.
        Camera.show(Camera.Frame(ByteArray(240 * 240) { -1 }, 240, 240, 240))
        js.pump()
        assertEquals(listOf("onCodeScanned" to mapOf("data" to "otpauth://totp/a?secret=JBSWY3DP")), scanned())

        // Paused analysis drops frames; once it resumes, the same code counts as new.
        js.host.setViewProp("ExpoQrScan", view, "analyzing", false)
        // This frame is shown while analysis is off, so it is dropped. Resuming clears the last
        // code, so the repeat below is reported again.
        Camera.show(qrFrame("next"))
        js.host.setViewProp("ExpoQrScan", view, "analyzing", true)
        Camera.show(qrFrame("otpauth://totp/a?secret=JBSWY3DP"))
        js.pump()
        assertEquals(2, scanned().size)
        assertEquals(scanned()[0], scanned()[1])
    }

    @Test
    fun cameraWithoutPermissionReportsAnError() {
        js.view("ExpoQrScan", mapOf("active" to true, "analyzing" to true))
        assertEquals(listOf("onCameraError" to mapOf("message" to "Camera permission not granted")), scanned())
    }

    @Test
    fun readerHonoursRowStrideAndRefusesShortBuffers() {
        val frame = qrFrame("padded rows", stride = 256)
        assertEquals("padded rows", QrCodeReader().decode(frame.luminance, 256, 240, 240))
        // The last pixel sits at 256 * 239 + 239 = 61_423, so a buffer of exactly that length is
        // one byte short and decodes to null.
        assertNull(QrCodeReader().decode(frame.luminance.copyOf(256 * 239 + 239), 256, 240, 240))
    }
}
