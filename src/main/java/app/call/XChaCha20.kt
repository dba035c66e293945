package app.call

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * XChaCha20-Poly1305 AEAD decryption.
 *
 * XChaCha20-Poly1305 extends ChaCha20-Poly1305 with a 24-byte nonce by first deriving a
 * subkey via HChaCha20 using the first 16 bytes of the nonce, then running standard
 * ChaCha20-Poly1305 with the remaining 8 bytes zero-padded to 12.
 *
 * HChaCha20 is implemented here; the AEAD decryption and tag verification are delegated to
 * BouncyCastle's ChaCha20Poly1305.
 *
 * Thread safety: all methods are stateless and safe to call from any thread.
 */
object XChaCha20 {

    /** ChaCha20 constants ("expand 32-byte k" as four little-endian 32-bit words). */
    private val SIGMA = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574)

    /**
     * No bounds check: callers must supply offset + 4 bytes, and decrypt passes 32 and 16.
     * Example: bytes 01 02 03 04 read as 0x04030201.
     */
    private fun ByteArray.littleEndianInt(offset: Int): Int {
        return (this[offset].toInt() and 0xff) or
            ((this[offset + 1].toInt() and 0xff) shl 8) or
            ((this[offset + 2].toInt() and 0xff) shl 16) or
            ((this[offset + 3].toInt() and 0xff) shl 24)
    }

    /** Inline ChaCha20 quarter round on the state array. */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        // Int addition wraps modulo 2^32, which is the 32-bit addition ChaCha requires.
        x[a] += x[b]; x[d] = rotl(x[d] xor x[a], 16)
        x[c] += x[d]; x[b] = rotl(x[b] xor x[c], 12)
        x[a] += x[b]; x[d] = rotl(x[d] xor x[a], 8)
        x[c] += x[d]; x[b] = rotl(x[b] xor x[c], 7)
    }

    /** 32-bit left rotation. */
    private fun rotl(value: Int, bits: Int): Int {
        // Example: rotl(0x80000001, 1) == 0x00000003.
        return (value ushr (32 - bits)) or (value shl bits)
    }

    /**
     * HChaCha20: derive a 32-byte subkey from [key] (32 bytes) and a 16-byte [input]
     * (the first 16 bytes of the XChaCha nonce).
     */
    fun hChaCha20(key: ByteArray, input: ByteArray): ByteArray {
        val x = IntArray(16)
        // Constants
        x[0] = SIGMA[0]; x[1] = SIGMA[1]; x[2] = SIGMA[2]; x[3] = SIGMA[3]
        // Key (little-endian, 8 words)
        for (i in 0 until 8) x[i + 4] = key.littleEndianInt(i * 4)
        // Input (little-endian, 4 words)
        for (i in 0 until 4) x[i + 12] = input.littleEndianInt(i * 4)

        // 20 rounds: 10 iterations of column-round + diagonal-round
        for (i in 0 until 10) {
            // Column rounds
            quarterRound(x, 0, 4, 8, 12)
            quarterRound(x, 1, 5, 9, 13)
            quarterRound(x, 2, 6, 10, 14)
            quarterRound(x, 3, 7, 11, 15)
            // Diagonal rounds
            quarterRound(x, 0, 5, 10, 15)
            quarterRound(x, 1, 6, 11, 12)
            quarterRound(x, 2, 7, 8, 13)
            quarterRound(x, 3, 4, 9, 14)
        }

        // Output: first 4 + last 4 words, little-endian
        val out = ByteArray(32)
        // Unlike a ChaCha20 block, the input state is not added back; words 0-3 and 12-15 of the
        // permuted state are emitted directly.
        val indices = intArrayOf(0, 1, 2, 3, 12, 13, 14, 15)
        for (i in indices.indices) {
            val v = x[indices[i]]
            out[i * 4] = (v and 0xff).toByte()
            out[i * 4 + 1] = ((v ushr 8) and 0xff).toByte()
            out[i * 4 + 2] = ((v ushr 16) and 0xff).toByte()
            out[i * 4 + 3] = ((v ushr 24) and 0xff).toByte()
        }
        return out
    }

    /**
     * Decrypts [ciphertext] (including the 16-byte Poly1305 tag) using XChaCha20-Poly1305
     * with the given [key] (32 bytes) and [nonce] (24 bytes).
     *
     * @return the plaintext bytes on success, or `null` on authentication failure or
     *   invalid key/nonce/ciphertext lengths.
     */
    fun decrypt(ciphertext: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray? {
        // Fewer than 16 bytes cannot hold the Poly1305 tag; exactly 16 bytes decrypts to an empty
        // plaintext.
        if (key.size != 32 || nonce.size != 24 || ciphertext.size < 16) return null

        return try {
            // Derive the subkey via HChaCha20 with the first 16 nonce bytes, then use nonce
            // bytes 16-23 as the last 8 bytes of a 12-byte ChaCha20 nonce.
            val hChaChaInput = nonce.copyOfRange(0, 16)
            val subkey = hChaCha20(key, hChaChaInput)
            // Bytes 0-3 of the 12-byte nonce stay zero; nonce bytes 16-23 fill bytes 4-11.
            val chachaNonce = ByteArray(12).also { nonce.copyInto(it, 4, 16, 24) }

            // Tag verification failure throws and is caught below.
            val aead = ChaCha20Poly1305()
            // 128 is the tag length in bits, 16 bytes.
            val params = AEADParameters(KeyParameter(subkey), 128, chachaNonce)
            aead.init(false, params)
            // For decryption this is the ciphertext length minus the 16-byte tag.
            val outputSize = aead.getOutputSize(ciphertext.size)
            val decrypted = ByteArray(outputSize)
            val len = aead.processBytes(ciphertext, 0, ciphertext.size, decrypted, 0)
            val finalLen = len + aead.doFinal(decrypted, len)
            // Copies only when fewer bytes were written than reserved.
            if (finalLen == outputSize) decrypted else decrypted.copyOfRange(0, finalLen)
        } catch (_: Exception) {
            // Authentication failure or any other cipher error.
            null
        }
    }
}
