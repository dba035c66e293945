package ca.dorbeza.mobile.autofill

import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The autofill side's primitives: HKDF-SHA256 key derivation, HMAC-SHA256, AES-256-GCM with a
 * 12-byte nonce and a detached 16-byte tag, and P-256 ECDSA over raw keys (a 32-byte private
 * scalar, a 64-byte X‖Y public point, DER signatures over SHA-256).
 */
object CryptoHelper {
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    private const val KEY_BYTES = 32
    private const val GCM = "AES/GCM/NoPadding"

    private val random = SecureRandom()
    private val p256 = SECNamedCurves.getByName("secp256r1").let {
        ECDomainParameters(it.curve, it.g, it.n, it.h)
    }

    /** A 32-byte key derived from [key] for the purpose named by [info] (no salt). */
    fun deriveHKDF(key: ByteArray, info: String): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(key, null, info.toByteArray(Charsets.UTF_8)))
        return ByteArray(KEY_BYTES).also { generator.generateBytes(it, 0, it.size) }
    }

    fun computeHMAC(data: ByteArray, key: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    /** Compares in constant time. */
    fun verifyHMAC(data: ByteArray, expected: ByteArray, key: ByteArray): Boolean {
        val actual = computeHMAC(data, key)
        return try {
            MessageDigest.isEqual(actual, expected)
        } finally {
            zeroMemory(actual)
        }
    }

    /** Encrypts under a fresh random nonce: (ciphertext, nonce, tag). */
    fun encryptAES256GCM(plaintext: ByteArray, key: ByteArray): Triple<ByteArray, ByteArray, ByteArray> =
        sealAES256GCM(plaintext, key, null, null)

    /** Throws when the tag does not verify. */
    fun decryptAES256GCM(ciphertext: ByteArray, nonce: ByteArray, tag: ByteArray, key: ByteArray): ByteArray =
        openAES256GCM(ciphertext, nonce, tag, key, null)

    /**
     * Encrypts [plaintext] with [aad] as associated data under [nonce], or a fresh random nonce
     * when none is given: (ciphertext, nonce, tag).
     */
    fun sealAES256GCM(
        plaintext: ByteArray,
        key: ByteArray,
        aad: ByteArray?,
        nonce: ByteArray?,
    ): Triple<ByteArray, ByteArray, ByteArray> {
        val iv = nonce?.copyOf() ?: ByteArray(NONCE_BYTES).also(random::nextBytes)
        require(iv.size == NONCE_BYTES) { "nonce must be $NONCE_BYTES bytes" }
        val cipher = gcm(Cipher.ENCRYPT_MODE, key, iv, aad)
        val sealed = cipher.doFinal(plaintext)
        val split = sealed.size - TAG_BYTES
        return try {
            Triple(sealed.copyOfRange(0, split), iv, sealed.copyOfRange(split, sealed.size))
        } finally {
            zeroMemory(sealed)
        }
    }

    /** Decrypts and checks the tag over the ciphertext and [aad]; throws on any mismatch. */
    fun openAES256GCM(
        ciphertext: ByteArray,
        nonce: ByteArray,
        tag: ByteArray,
        key: ByteArray,
        aad: ByteArray?,
    ): ByteArray {
        require(nonce.size == NONCE_BYTES && tag.size == TAG_BYTES) { "bad nonce or tag length" }
        return gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ciphertext + tag)
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray?): Cipher {
        require(key.size == KEY_BYTES) { "AES-256 needs a 32-byte key" }
        return Cipher.getInstance(GCM).apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
            if (aad != null) updateAAD(aad)
        }
    }

    /** A fresh P-256 pair: (32-byte private scalar, 64-byte X‖Y public point). */
    fun generateP256KeyPair(): Pair<ByteArray, ByteArray> {
        var d: BigInteger
        do {
            d = BigInteger(256, random)
        } while (d.signum() == 0 || d >= p256.n)
        val q = p256.g.multiply(d).normalize()
        return fixed32(d) to (fixed32(q.affineXCoord.toBigInteger()) + fixed32(q.affineYCoord.toBigInteger()))
    }

    /** DER-encoded ECDSA-SHA256 signature of [data] (deterministic nonce, low-S). */
    fun signP256(privateKey: ByteArray, data: ByteArray): ByteArray {
        val d = BigInteger(1, privateKey)
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(d, p256))
        val (r, s) = signer.generateSignature(sha256(data)).let { it[0] to it[1] }
        val lowS = if (s > p256.n.shiftRight(1)) p256.n - s else s
        return DERSequence(ASN1EncodableVector().apply {
            add(ASN1Integer(r))
            add(ASN1Integer(lowS))
        }).encoded
    }

    /** False for a malformed key or signature as well as for a wrong one. */
    fun verifyP256(publicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean = try {
        require(publicKey.size == 2 * KEY_BYTES)
        val point = p256.curve.createPoint(
            BigInteger(1, publicKey.copyOfRange(0, KEY_BYTES)),
            BigInteger(1, publicKey.copyOfRange(KEY_BYTES, 2 * KEY_BYTES)),
        )
        require(point.isValid)
        val sequence = ASN1Sequence.getInstance(signature)
        require(sequence.size() == 2)
        val verifier = ECDSASigner()
        verifier.init(false, ECPublicKeyParameters(point, p256))
        verifier.verifySignature(
            sha256(data),
            ASN1Integer.getInstance(sequence.getObjectAt(0)).positiveValue,
            ASN1Integer.getInstance(sequence.getObjectAt(1)).positiveValue,
        )
    } catch (_: Exception) {
        false
    }

    /** Overwrites [bytes] with zeros. */
    fun zeroMemory(bytes: ByteArray) {
        bytes.fill(0)
    }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun fixed32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == KEY_BYTES -> raw
            raw.size > KEY_BYTES -> raw.copyOfRange(raw.size - KEY_BYTES, raw.size)
            else -> ByteArray(KEY_BYTES - raw.size) + raw
        }
    }
}
