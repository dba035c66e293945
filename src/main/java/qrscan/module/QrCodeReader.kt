package qrscan.module

import k7.a_2
import k7.c_2
import k7.e_2
import k7.h_2
import k7.j_2
import k7.l_2
import o7.k_2

class QrCodeReader {
  private val reader = h_2().apply {
    d(
      mapOf(
        e_2.POSSIBLE_FORMATS to listOf(a_2.QR_CODE),
        e_2.TRY_HARDER to true,
        e_2.ALSO_INVERTED to true
      )
    )
  }

  /**
   * The last row needs only width bytes: dataWidth 640, width 600, height 480 need 640*479+600 =
   * 307160 bytes.
   */
  fun decode(luminance: ByteArray, dataWidth: Int, width: Int, height: Int): String? {
    // Reject regions that do not fit inside the luminance buffer
    if (width <= 0 || height <= 0 || dataWidth < width || luminance.size < dataWidth * (height - 1) + width) {
      return null
    }

    val source = j_2(
      luminance,
      dataWidth,
      height,
      0,
      0,
      width,
      height,
      false
    )

    // Only l_2 becomes null; other exceptions reach the caller.
    return try {
      val bitmap = c_2(k_2(source))
      reader.c(bitmap).f()
    } catch (_: l_2) {
      null
    } finally {
      // The reader is reused across calls, so it is reset after every attempt.
      reader.reset()
    }
  }
}
