/*
 * Encrypts and decrypts strings with one AES-256-GCM key kept in the Android Keystore under a
 * single alias. encrypt turns UTF-8 text into bytes, gets or creates the key, puts the IV
 * generated by the cipher in front of the ciphertext, and Base64-encodes the result without line
 * wraps. decrypt reverses that split but never creates a key, so the key must already exist. A new
 * key is first tried in StrongBox on API 28+ and falls back to the standard keystore. If
 * encryption hits an invalidated key, the key is deleted and regenerated once.
 */
package app.call

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object KeystoreCipher {
  private const val KEK_ALIAS = "dorbeza_sse_auth_kek"
  private const val ANDROID_KEYSTORE = "AndroidKeyStore"
  private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
  private const val GCM_TAG_BITS = 128

  /**
   * The result is Base64 of a 12-byte IV, then the ciphertext, then a 16-byte tag. For example, a
   * 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
   */
  fun encrypt(plaintext: String): String {
    val cipherBlob = encryptBytesRetrying(plaintext.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(cipherBlob, Base64.NO_WRAP)
  }

  fun decrypt(value: String): String {
    val cipherBlob = Base64.decode(value, Base64.NO_WRAP)
    // Blobs of 12 bytes or fewer fail here with IllegalArgumentException. Malformed Base64 on the
    // line above also throws rather than returning null.
    require(cipherBlob.size > 12) { "Encrypted blob too short" }
    val iv = cipherBlob.copyOfRange(0, 12)
    val ciphertext = cipherBlob.copyOfRange(12, cipherBlob.size)

    val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
    // loadKey throws IllegalStateException when no key exists yet. A wrong key or altered bytes
    // make doFinal throw instead of returning text.
    cipher.init(Cipher.DECRYPT_MODE, loadKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
    return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
  }

  private fun deleteKey() {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    if (keyStore.containsAlias(KEK_ALIAS)) {
      keyStore.deleteEntry(KEK_ALIAS)
    }
  }

  private fun encryptBytesRetrying(plaintextBytes: ByteArray): ByteArray {
    return try {
      encryptBytes(plaintextBytes)
    } catch (_: KeyPermanentlyInvalidatedException) {
      // A permanently invalidated key cannot be used again: delete it so a new key is
      // generated, then retry once.
      deleteKey()
      // Exceptions from this second attempt propagate to the caller. Blobs encrypted under the
      // deleted key can no longer be decrypted.
      encryptBytes(plaintextBytes)
    }
  }

  private fun encryptBytes(plaintextBytes: ByteArray): ByteArray {
    val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
    // No IV is passed in: the keystore cipher chooses one at init, which is why it is read back
    // from cipher.iv.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
    val iv = cipher.iv
    val ciphertext = cipher.doFinal(plaintextBytes)
    return iv + ciphertext
  }

  private fun getOrCreateKey(): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (keyStore.getEntry(KEK_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
    return createKey()
  }

  private fun loadKey(): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    return (keyStore.getEntry(KEK_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey
      ?: throw IllegalStateException("SSE auth keystore key missing")
  }

  private fun createKey(): SecretKey {
    // Prefer a StrongBox-backed key where available; fall back to the standard keystore on
    // API < 28 or when StrongBox key generation fails.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return generateKey(strongBox = false)
    }
    return try {
      generateKey(strongBox = true)
    } catch (_: Exception) {
      // Any failure, including StrongBox being unavailable, leads to a second attempt without
      // StrongBox.
      generateKey(strongBox = false)
    }
  }

  private fun generateKey(strongBox: Boolean): SecretKey {
    val builder = KeyGenParameterSpec.Builder(
      KEK_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)

    // setIsStrongBoxBacked is only available on API 28+.
    if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setIsStrongBoxBacked(true)
    }

    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    generator.init(builder.build())
    return generator.generateKey()
  }
}
