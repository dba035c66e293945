/*
 * Stand-in for the device's back camera as an image-analysis stream: no camera can be had here, so
 * the scene in front of the lens is a picture. An app without the CAMERA permission is refused, as
 * the system refuses it. Each frame shown (show, or the image file named by the environment
 * variable CAMERA_IMAGE, shown when the camera opens) reaches every open analyzer as luminance
 * (the Y plane a real camera hands an analyzer).
 */
package device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

object Camera {
    class Frame(val luminance: ByteArray, val rowStride: Int, val width: Int, val height: Int)

    private val analyzers = CopyOnWriteArrayList<(Frame) -> Unit>()

    /** Opens the camera; frames go to [analyzer] until the returned handle is closed. */
    fun open(context: Context, analyzer: (Frame) -> Unit): AutoCloseable {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Camera permission not granted")
        }
        analyzers += analyzer
        System.getenv("CAMERA_IMAGE")?.let { analyzer(frameOf(File(it))) }
        return AutoCloseable { analyzers -= analyzer }
    }

    /** Puts [frame] in front of the lens. */
    fun show(frame: Frame) = analyzers.forEach { it(frame) }

    private fun frameOf(image: File): Frame {
        val img = ImageIO.read(image) ?: throw IllegalArgumentException("Not an image: $image")
        val y = ByteArray(img.width * img.height)
        for (row in 0 until img.height) for (col in 0 until img.width) {
            val rgb = img.getRGB(col, row)
            y[row * img.width + col] =
                ((299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000).toByte()
        }
        return Frame(y, img.width, img.width, img.height)
    }
}
