package ca.dorbeza.mobile.nativecrypto

import ca.dorbeza.mobile.host.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ExpoNativeCryptoModuleTest {
    private val js = JsHost().start()
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun pbkdf2TextAndBytesGiveTheKnownKey() {
        // PBKDF2-HMAC-SHA256("passwd", "salt", 1, 32 bytes).
        val expected = "VawEblbjCJ/sFpHCJUS2BflBhSFt3gRl5oudV8INrLw="
        // The text and base64-byte forms of the same password must give the same key.
        assertEquals(expected, js.call("ExpoNativeCrypto", "pbkdf2Sha256", "passwd", b64("salt".toByteArray()), 1, 32).value)
        assertEquals(expected, js.call("ExpoNativeCrypto", "pbkdf2Sha256Bytes", b64("passwd".toByteArray()), b64("salt".toByteArray()), 1, 32).value)
    }

    @Test
    fun argon2idGivesTheReferenceHash() {
        // The reference implementation: argon2 somesalt -id -t 2 -m 16 -p 1 -l 32 on "password".
        val r = js.call("ExpoNativeCrypto", "argon2id", "cGFzc3dvcmQ=", "c29tZXNhbHQ=", 65536, 2, 1, 32)
        assertEquals("CTFhFdXPJO1aFaMaO6Mm5c8y7cJHAph8ArZWb2GRPPc=", r.value)
    }

    @Test
    fun rsaOaepRoundTripsAndRefusesWeakKeys() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // getEncoded gives X.509 for the public key and PKCS#8 for the private one, and the
        // decrypted result comes back as base64.
        val sealed = js.call("ExpoNativeCrypto", "rsaOaepEncrypt", b64(pair.public.encoded), b64("secret".toByteArray()))
        val opened = js.call("ExpoNativeCrypto", "rsaOaepDecrypt", b64(pair.private.encoded), sealed.value)
        assertEquals(b64("secret".toByteArray()), opened.value)

        val weak = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val refused = js.call("ExpoNativeCrypto", "rsaOaepEncrypt", b64(weak.public.encoded), b64("secret".toByteArray()))
        assertTrue(refused.rejected)
        // The refusal message names the key size.
        assertTrue(refused.message!!.contains("1024"))
    }
}
