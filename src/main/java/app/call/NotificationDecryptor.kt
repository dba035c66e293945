package app.call

import android.util.Base64

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

import org.json.JSONObject

/**
 * Decrypts hybrid-encrypted notification payloads.
 *
 *   1. shared secret = ECDH(our private key, trigger public key)
 *   2. wrapping key = 32 bytes from HKDF(shared secret, salt = our public key,
 *      info = "dorbeza-hybrid-v1")
 *   3. body key = XChaCha20 decryption of the wrapped key; the `sk` blob is
 *      [version(1B) = 1 | trigger public key(32B) | wrapping nonce(24B) | wrapped key]
 *   4. body = AES-GCM decryption of (`e` || `t`) with nonce `n` under the body key
 */
object NotificationDecryptor {
  private val HKDF_INFO = "dorbeza-hybrid-v1".toByteArray(Charsets.UTF_8)

  data class DecryptedNotification(
    val senderNumber: String?,
    val messagePreview: String?
  )

  /** Decodes NO_WRAP base64; returns null when the input is empty or malformed. */
  private fun decodeBase64(raw: String): ByteArray? {
    // optString defaults to "", so an absent field becomes null here.
    if (raw.isEmpty()) return null
    return try {
      Base64.decode(raw, Base64.NO_WRAP)
    } catch (_: Exception) {
      null
    }
  }

  fun decryptNotification(
    ndp: JSONObject,
    recipientPrivateKey: ByteArray
  ): DecryptedNotification? {
    // Every failure, including malformed input or a failed tag check, yields null rather than
    // throwing.
    return try {
      val sVer = ndp.optInt("s", -1)
      // Only scheme version 2 is accepted; a missing "s" reads as -1 and is rejected.
      if (sVer != 2) return null

      val eBytes = decodeBase64(ndp.optString("e", "")) ?: return null
      val nBytes = decodeBase64(ndp.optString("n", "")) ?: return null
      val tBytes = decodeBase64(ndp.optString("t", "")) ?: return null
      val skBlob = decodeBase64(ndp.optString("sk", "")) ?: return null

      // Our public key, derived from the private key.
      val ourPk = X25519PrivateKeyParameters(recipientPrivateKey, 0).generatePublicKey().encoded
      val bodyKey = decryptWrappedKey(skBlob, recipientPrivateKey, ourPk) ?: return null

      decryptPayload(eBytes, nBytes, tBytes, bodyKey)
    } catch (_: Exception) {
      null
    }
  }

  private fun decryptWrappedKey(
    skBlob: ByteArray,
    ourSkRaw: ByteArray,
    ourPkRaw: ByteArray
  ): ByteArray? {
    // 1-byte version || 32-byte trigger public key || 24-byte nonce || wrapped key ciphertext
    if (skBlob.size <= 57 || (skBlob[0].toInt() and 0xFF) != 1) return null

    val triggerPk = skBlob.copyOfRange(1, 33)
    val wrappingNonce = skBlob.copyOfRange(33, 57)
    // Everything after the nonce, down to the last byte.
    val wrappingCtTag = skBlob.copyOfRange(57, skBlob.size)

    // ECDH(our_sk, trigger_pk)
    val sharedSecret = try {
      val ourPrivateKey = X25519PrivateKeyParameters(ourSkRaw, 0)
      val triggerPublicKey = X25519PublicKeyParameters(triggerPk, 0)
      ByteArray(32).also { ourPrivateKey.generateSecret(triggerPublicKey, it, 0) }
    } catch (_: Exception) {
      return null
    }

    // Wrapping key: 32 bytes derived from the shared secret, salted with our public key.
    val wrappingKey = ByteArray(32)
    val kdf = HKDFBytesGenerator(SHA256Digest())
    kdf.init(HKDFParameters(sharedSecret, ourPkRaw, HKDF_INFO))
    // Only the first 32 bytes are taken as the wrapping key.
    kdf.generateBytes(wrappingKey, 0, 32)

    // wrappingNonce is 24 bytes.
    return XChaCha20.decrypt(wrappingCtTag, wrappingKey, wrappingNonce)
  }

  // takes body ciphertext and bodyKey (after ECDH unwrap)
  private fun decryptPayload(
    eRaw: ByteArray,
    nRaw: ByteArray,
    tRaw: ByteArray,
    bodyKey: ByteArray
  ): DecryptedNotification? {
    return try {
      val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
      val keySpec = javax.crypto.spec.SecretKeySpec(bodyKey, "AES")
      val params = javax.crypto.spec.GCMParameterSpec(128, nRaw)
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, params)
      // The JCE GCM cipher expects the tag appended to the ciphertext, so `t` goes after `e`; with
      // a 128-bit tag, `t` must be 16 bytes.
      val plain = cipher.doFinal(eRaw + tRaw)

      val payload = JSONObject(String(plain, Charsets.UTF_8))
      DecryptedNotification(
        senderNumber = payload.optString("senderNumber").takeIf { payload.has("senderNumber") && !payload.isNull("senderNumber") },
        messagePreview = payload.optString("messagePreview").takeIf { payload.has("messagePreview") && !payload.isNull("messagePreview") }
      )
    } catch (_: Exception) {
      null
    }
  }
}
