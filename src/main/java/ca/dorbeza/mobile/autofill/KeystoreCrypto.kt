package ca.dorbeza.mobile.autofill

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Hardware-backed AES-256-GCM. The key lives in the Android Keystore and is created
 * without user authentication: usable while the device is unlocked, no biometric/PIN prompt.
 *
 * Used for two independent KEKs (one per [DEFAULT] / [DAL] instance).
 *
 * Failure modes:
 *   - missing key -> [decrypt] throws IllegalStateException.
 *   - invalidated key on [encrypt] -> the key is deleted and a new one is created.
 */
class KeystoreCrypto private constructor(
    private val keyAlias: String,
    /**
     * Prefer a StrongBox-backed key when creating one; on failure a regular Keystore key
     * is created instead. An existing key is reused as-is.
     */
    private val strongBox: Boolean,
) {
    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * A 128-bit tag adds 16 bytes to every ciphertext.
         */
        private const val GCM_TAG_BITS = 128
        /**
         * decrypt() assumes the IV that encrypt() prepends is exactly this many bytes long.
         */
        private const val IV_SIZE = 12

        /** Autofill KEK, StrongBox-preferring. */
        val DEFAULT = KeystoreCrypto("dorbeza_autofill_kek", strongBox = true)
        /** Digital Asset Links cache KEK. */
        val DAL = KeystoreCrypto("dorbeza_dal_kek", strongBox = false)
    }

    private fun generateKey(): SecretKey {
        // Any exception during the StrongBox attempt is swallowed, not only a missing StrongBox,
        // and the key is then generated without it.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generateKey(useStrongBox = true)
            } catch (e: Exception) {
                // No StrongBox on this device (or provisioning failed): fall back
                // to a regular Keystore key.
            }
        }
        return generateKey(useStrongBox = false)
    }

    private fun generateKey(useStrongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // NO setUserAuthenticationRequired -> no lock-screen prompt.
        // The key is only usable while the device is unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Below P this restriction is not set, so the key stays usable while the device is
            // locked.
            spec.setUnlockedDeviceRequired(true)
        }
        if (useStrongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spec.setIsStrongBoxBacked(true)
        }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        kg.init(spec.build())
        return kg.generateKey()
    }

    private fun getOrCreateKey(): SecretKey {
        // The AndroidKeyStore must be loaded before entries can be read.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry
        if (entry != null) return entry.secretKey
        // Only encryption creates a key. getKey() never does, so decrypting before any encrypt
        // throws instead of creating a key that matches nothing.
        return generateKey()
    }

    private fun getKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        return (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.secretKey
            ?: throw IllegalStateException("Keystore key missing: $keyAlias")
    }

    /** Delete the key. Existing ciphertext becomes permanently undecryptable. */
    fun deleteKey() {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
    }

    /** Encrypt [plaintext] -> [IV(12)][ciphertext+GCM-tag]. AEAD: a wrong key fails the tag. */
    fun encrypt(plaintext: ByteArray): ByteArray {
        return try {
            doEncrypt(plaintext)
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Stale key: drop it and encrypt with a new one.
            deleteKey()
            // This retries once. A second invalidation propagates, and data sealed with the
            // deleted key cannot be recovered.
            doEncrypt(plaintext)
        }
    }

    private fun doEncrypt(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed in, so the provider generates a fresh one for each call. Reusing an IV
        // under GCM would break its guarantees.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        val ct = cipher.doFinal(plaintext)
        // A 5-byte plaintext gives 12 + 5 + 16 = 33 bytes.
        return iv + ct
    }

    /** Decrypt a blob produced by [encrypt]. Throws IllegalArgumentException if the blob is
     *  too short, IllegalStateException if the key is missing. */
    fun decrypt(blob: ByteArray): ByteArray {
        // A blob holding only an IV is rejected here. One shorter than IV plus tag gets past this
        // check and fails in doFinal instead.
        require(blob.size > IV_SIZE) { "Encrypted blob too short" }
        val iv = blob.copyOfRange(0, IV_SIZE)
        val ct = blob.copyOfRange(IV_SIZE, blob.size)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        // A wrong key or altered bytes fail the tag check and throw AEADBadTagException.
        return cipher.doFinal(ct)
    }
}
