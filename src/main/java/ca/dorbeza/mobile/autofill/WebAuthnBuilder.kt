package ca.dorbeza.mobile.autofill

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object WebAuthnBuilder {

    /**
     * A 16-byte all-zero AAGUID, written at the start of attested credential data.
     */
    val AAGUID_ZERO = ByteArray(16)

    private const val B64URL = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    // Authenticator data flags.
    const val FLAG_USER_PRESENT = 0x01
    /**
     * Bit 2 is user verified and bit 6 is attested data, per WebAuthn authenticator data.
     */
    const val FLAG_USER_VERIFIED = 0x04
    const val FLAG_ATTESTED_DATA = 0x40

    /// SHA-256 of the UTF-8 RP ID.
    fun rpIdHash(rpId: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray(Charsets.UTF_8))

    /// Builds the authenticator data blob.
    /// Layout: rpIdHash(32) + flags(1) + signCount(4, BE) + [attestedCredentialData?]
    fun authenticatorData(
        rpId: String,
        flags: Int,
        signCount: Long,
        attestedCredentialData: ByteArray?,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(rpIdHash(rpId))
        out.write(flags and 0xFF)
        // Only the low 32 bits of signCount are written, big-endian, e.g. 258 gives 00 00 01 02.
        out.write(((signCount ushr 24) and 0xFF).toInt())
        out.write(((signCount ushr 16) and 0xFF).toInt())
        out.write(((signCount ushr 8) and 0xFF).toInt())
        out.write((signCount and 0xFF).toInt())
        attestedCredentialData?.let { out.write(it) }
        return out.toByteArray()
    }

    /// Builds the attested credential data embedded in authData when FLAG_ATTESTED_DATA is set.
    fun attestedCredentialData(credentialId: ByteArray, cosePublicKey: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(AAGUID_ZERO) // AAGUID: all zeros
        // A two-byte big-endian length prefix, e.g. 300 bytes gives 01 2C.
        out.write((credentialId.size ushr 8) and 0xFF)
        out.write(credentialId.size and 0xFF)
        out.write(credentialId)
        out.write(cosePublicKey)
        return out.toByteArray()
    }

    /// Builds a `none` attestation object.
    fun attestationObjectNone(authData: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // 0xA3 is a CBOR map of three pairs: fmt, attStmt, authData.
        out.write(0xA3)
        out.write(cborTextString("fmt"))
        out.write(cborTextString("none"))
        out.write(cborTextString("attStmt"))
        // 0xA0 is an empty map, the statement for the none format.
        out.write(0xA0)
        out.write(cborTextString("authData"))
        out.write(cborByteString(authData))
        return out.toByteArray()
    }

    /// Encodes a P-256 public key (64-byte x‖y) as a COSE EC2 key map.
    fun coseKeyP256(publicKeyXY: ByteArray): ByteArray {
        // The input must hold at least 64 bytes, or copyOfRange throws.
        val x = publicKeyXY.copyOfRange(0, 32)
        val y = publicKeyXY.copyOfRange(32, 64)
        val out = ByteArrayOutputStream()
        // 0xA5 is a map of five pairs. CBOR bytes 0x20, 0x21, 0x22 are -1, -2, -3, and 0x26 is -7.
        // kty 2 is EC2.
        out.write(0xA5)
        out.write(byteArrayOf(1, 2)) // 1: kty
        out.write(byteArrayOf(3, 38)) // 3: alg (-7 = ES256)
        out.write(byteArrayOf(32, 1)) // -1: crv (1 = P-256)
        out.write(33) // -2: x
        out.write(cborByteString(x))
        out.write(34) // -3: y
        out.write(cborByteString(y))
        return out.toByteArray()
    }

    /// Builds the clientDataJSON ByteArray (UTF-8 JSON, not base64).
    fun clientDataJSON(
        type: String,
        challengeB64Url: String,
        origin: String,
        crossOrigin: Boolean = false,
    ): ByteArray =
        """{"type":"$type","challenge":"$challengeB64Url","origin":"$origin","crossOrigin":$crossOrigin}"""
            .toByteArray(Charsets.UTF_8)

    // Base64url
    /// Encodes bytes as base64url without padding.
    fun base64UrlEncode(data: ByteArray): String =
        Base64.encodeToString(data, B64URL)

    /// Decodes a base64url string (with or without padding).
    fun base64UrlDecode(s: String): ByteArray =
        Base64.decode(s, B64URL)

    // ── CBOR encoding helpers

    /// Encodes a byte string header (major type 2) and body.
    private fun cborByteString(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        appendCBORHead(out, majorType = 2, length = data.size)
        out.write(data)
        return out.toByteArray()
    }

    /// Encodes a text string header (major type 3) and body.
    private fun cborTextString(s: String): ByteArray {
        val bytes = s.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        appendCBORHead(out, majorType = 3, length = bytes.size)
        out.write(bytes)
        return out.toByteArray()
    }

    /// Appends a CBOR head of given major type and length.
    private fun appendCBORHead(out: ByteArrayOutputStream, majorType: Int, length: Int) {
        // The top three bits hold the major type. Lengths under 24 fit in the same byte, while 24,
        // 25 and 26 mean 1, 2 or 4 length bytes follow. A 32-byte string starts 0x58 0x20.
        val prefix = majorType shl 5
        when {
            length < 24 -> out.write(prefix or length)
            length < 256 -> {
                out.write(prefix or 24)
                out.write(length and 0xFF)
            }
            length < 65536 -> {
                out.write(prefix or 25)
                out.write((length ushr 8) and 0xFF)
                out.write(length and 0xFF)
            }
            else -> {
                out.write(prefix or 26)
                out.write((length ushr 24) and 0xFF)
                out.write((length ushr 16) and 0xFF)
                out.write((length ushr 8) and 0xFF)
                out.write(length and 0xFF)
            }
        }
    }
}
