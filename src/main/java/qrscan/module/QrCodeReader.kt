/*
 * Decodes a QR code from a grayscale luminance plane with one ZXing reader whose hints are set
 * once: QR only, a harder search, and inverted codes allowed.
 */
package qrscan.module

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class QrCodeReader {
  private val reader = MultiFormatReader().apply {
    setHints(
      mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.ALSO_INVERTED to true
      )
    )
  }

  /**
   * dataWidth is the row stride. For example, a stride of 640, a width of 600 and a height of 480
   * need 640*479+600 = 307160 bytes, because the last row needs only width bytes.
   */
  fun decode(luminance: ByteArray, dataWidth: Int, width: Int, height: Int): String? {
    // Reject regions that do not fit inside the luminance buffer
    if (width <= 0 || height <= 0 || dataWidth < width || luminance.size < dataWidth * (height - 1) + width) {
      return null
    }

    val source = PlanarYUVLuminanceSource(
      luminance,
      dataWidth,
      height,
      0,
      0,
      width,
      height,
      false
    )

    // Only NotFoundException becomes null; other exceptions reach the caller.
    return try {
      val bitmap = BinaryBitmap(HybridBinarizer(source))
      reader.decodeWithState(bitmap).text
    } catch (_: NotFoundException) {
      null
    } finally {
      // The reader is reset even after an exception, so the next call starts from a clean state.
      reader.reset()
    }
  }
}
