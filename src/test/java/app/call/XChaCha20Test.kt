package app.call

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XChaCha20Test {
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // Key 80..9f and nonce 40..57 as in the XChaCha20-Poly1305 draft (A.3.1), no associated data.
    private val key = ByteArray(32) { (0x80 + it).toByte() }
    private val nonce = ByteArray(24) { (0x40 + it).toByte() }
    private val ciphertext = hex(
        "bd6d179d3e83d43b9576579493c0e939572a1700252bfaccbed2902c21396cbb731c7f1b0b4aa644" +
            "ab50a5c4f9d9e5cdc2a1209bdb62b9bd",
    )

    @Test
    fun hChaCha20KnownVector() {
        assertArrayEquals(
            hex("82413b4227b27bfed30e42508a877d73a0f9e4d58a74a853c12ec41326d3ecdc"),
            XChaCha20.hChaCha20(ByteArray(32) { it.toByte() }, hex("000000090000004a0000000031415927")),
        )
    }

    @Test
    fun decryptsKnownVector() {
        assertEquals("Ladies and Gentlemen of the class of '99", String(XChaCha20.decrypt(ciphertext, key, nonce)!!))
    }

    @Test
    fun tamperedCiphertextOrWrongSizesGiveNull() {
        assertNull(XChaCha20.decrypt(ciphertext.copyOf().also { it[3] = (it[3] + 1).toByte() }, key, nonce))
        assertNull(XChaCha20.decrypt(ciphertext, key, nonce.copyOf(12)))
    }
}
