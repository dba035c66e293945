package ca.dorbeza.mobile.qrscan

import android.content.Context
import android.os.Handler
import android.os.Looper
import device.Camera
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import qrscan.module.LastValueHolder
import qrscan.module.QrCodeReader

/**
 * The scanner view: while active the camera runs, and while analyzing each frame goes to the QR
 * reader. A decoded text is sent once through onCodeScanned; the same text again is dropped until
 * analyzing restarts.
 */
class ExpoQrScanView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onCodeScanned by EventDispatcher<Map<String, Any?>>()
  private val onCameraError by EventDispatcher<Map<String, Any?>>()

  private val reader = QrCodeReader()
  private val lastValue = LastValueHolder()
  private val mainHandler = Handler(Looper.getMainLooper())
  private var camera: AutoCloseable? = null

  @Volatile
  private var analyzing = true

  fun setActive(active: Boolean) {
    if (active) startCamera() else stopCamera()
  }

  fun setAnalyzing(analyzing: Boolean) {
    if (analyzing && !this.analyzing) lastValue.clear()
    this.analyzing = analyzing
  }

  private fun startCamera() {
    if (camera != null) return
    lastValue.clear()
    try {
      camera = Camera.open(context, ::analyze)
    } catch (e: Exception) {
      onCameraError(mapOf("message" to (e.message ?: e.javaClass.simpleName)))
    }
  }

  private fun stopCamera() {
    camera?.close()
    camera = null
  }

  // Frames arrive on the camera's thread; events are sent on the main thread.
  private fun analyze(frame: Camera.Frame) {
    if (!analyzing) return
    val text = reader.decode(frame.luminance, frame.rowStride, frame.width, frame.height) ?: return
    if (lastValue.setIfChanged(text)) {
      mainHandler.post { onCodeScanned(mapOf("data" to text)) }
    }
  }

  override fun onDetachedFromWindow() {
    stopCamera()
    super.onDetachedFromWindow()
  }
}
