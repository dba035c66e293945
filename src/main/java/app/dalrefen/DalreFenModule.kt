/*
 * Keeps one string, the wrap, encrypted under an AES-GCM Android Keystore key that needs user
 * authentication, and hands it back only after a BiometricPrompt succeeds. setWrap and getWrap
 * check their preconditions on the calling thread, then move to the UI thread. There
 * authenticateAndStoreWrap or authenticateAndDecryptWrap shows the prompt and does the cipher work
 * inside the success callback, which settles the promise. Ciphertext, IV and a presence flag live
 * in a private SharedPreferences file, and the key sits under one fixed Keystore alias. clearWrap
 * wipes both stores, while hasWrap and probeSupport only read state. getWrap reports failures as
 * resolved maps, whereas setWrap and clearWrap reject.
 */
package app.dalrefen

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import ca.dorbeza.mobile.R
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class DalreFenModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript reaches these functions through the module name ExpoDalreFen.
    Name("ExpoDalreFen")

    AsyncFunction("setWrap") { wrap: String, promise: Promise ->
      try {
        val context = requireReactContext()
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // A key that requires user authentication cannot be generated without a secure lock
        // screen, so the request is refused before any prompt is shown.
        if (!keyguardManager.isDeviceSecure) {
          promise.reject("NO_CREDENTIAL_SET", "Device has no biometric or passcode configured", null)
          return@AsyncFunction
        }
        // BiometricPrompt needs a FragmentActivity, so a missing or other kind of activity ends
        // the call here.
        val activity = appContext.currentActivity as? FragmentActivity
          ?: run {
            Log.w("ExpoDalreFen", "setWrap: no FragmentActivity available")
            promise.reject("SET_WRAP_FAILED", "No foreground activity", null)
            return@AsyncFunction
          }
        // BiometricPrompt must be called on the main thread
        activity.runOnUiThread {
          // The promise is passed on unsettled and is settled later by the prompt callback on the
          // main executor.
          authenticateAndStoreWrap(activity, context, wrap, promise)
        }
      } catch (e: Exception) {
        Log.w("ExpoDalreFen", "setWrap failed", e)
        promise.reject("SET_WRAP_FAILED", e.message, e)
      }
    }

    AsyncFunction("getWrap") { promise: Promise ->
      try {
        val context = requireReactContext()
        val activity = appContext.currentActivity as? FragmentActivity
          ?: run {
            Log.w("ExpoDalreFen", "getWrap: no FragmentActivity available")
            promise.resolve(mapOf("ok" to false, "reason" to "error"))
            return@AsyncFunction
          }
        val prefs = getPreferences(context)
        val ciphertextB64 = prefs.getString("wrap_ciphertext", null)
        val ivB64 = prefs.getString("wrap_iv", null)
        // All three values must be present. A stored flag without ciphertext or IV counts as
        // unavailable, just like no flag.
        if (!prefs.getBoolean("wrap_present", false) || ciphertextB64 == null || ivB64 == null) {
          promise.resolve(mapOf("ok" to false, "reason" to "unavailable"))
          return@AsyncFunction
        }
        // BiometricPrompt must be called on the main thread
        activity.runOnUiThread {
          authenticateAndDecryptWrap(activity, ciphertextB64, ivB64, promise)
        }
      } catch (e: Exception) {
        Log.w("ExpoDalreFen", "getWrap failed", e)
        promise.resolve(mapOf("ok" to false, "reason" to "error"))
      }
    }

    AsyncFunction("hasWrap") { promise: Promise ->
      try {
        val context = requireReactContext()
        val prefs = getPreferences(context)
        // Only the flag is read here. The Keystore key is not checked, so getWrap can still
        // resolve with unavailable or error after this returns true.
        promise.resolve(prefs.getBoolean("wrap_present", false))
      } catch (e: Exception) {
        Log.w("ExpoDalreFen", "hasWrap failed", e)
        promise.resolve(false)
      }
    }

    AsyncFunction("clearWrap") { promise: Promise ->
      try {
        val context = requireReactContext()
        // clear() removes every entry in this preferences file. Prefs are cleared before the key
        // so hasWrap already reports false if key deletion then fails, since deleteMasterKey
        // swallows its errors.
        getPreferences(context).edit().clear().apply()
        deleteMasterKey()
        promise.resolve(null)
      } catch (e: Exception) {
        Log.w("ExpoDalreFen", "clearWrap failed", e)
        promise.reject("CLEAR_WRAP_FAILED", e.message, e)
      }
    }

    // Capability check. Always resolves — never rejects.
    // hasDeviceCredential reflects KeyguardManager.isDeviceSecure.
    AsyncFunction("probeSupport") { promise: Promise ->
      try {
        // The logged time covers only the context lookup and the two canAuthenticate calls.
        val probeStart = SystemClock.elapsedRealtime()
        val context = requireReactContext()
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val biometricManager = BiometricManager.from(context)
        val isDeviceSecure = keyguardManager.isDeviceSecure
        val strongCode = biometricManager.canAuthenticate(BIOMETRIC_STRONG)
        val weakCode = biometricManager.canAuthenticate(BIOMETRIC_WEAK)
        Log.i("ExpoDalreFen", "probeSupport timing: ${SystemClock.elapsedRealtime() - probeStart}ms")
        val hasStrong = strongCode == BiometricManager.BIOMETRIC_SUCCESS
        val hasWeak = weakCode == BiometricManager.BIOMETRIC_SUCCESS
        // Strong wins over weak. For example, a device with only face unlock that reports weak
        // success yields "weak", and one with neither yields "none".
        val strength = when {
          hasStrong -> "strong"
          hasWeak -> "weak"
          else -> "none"
        }
        // A reason is added only when there is no secure lock screen; otherwise the map has no
        // reason key.
        val reason: String? = when {
          !isDeviceSecure -> "no_credential_set"
          else -> null
        }
        val result = mutableMapOf<String, Any?>(
          "supported" to isDeviceSecure,
          "apiLevel" to Build.VERSION.SDK_INT,
          "hasBiometric" to (hasStrong || hasWeak),
          "biometricStrength" to strength,
          "hasDeviceCredential" to isDeviceSecure,
        )
        if (reason != null) {
          result["reason"] = reason
        }
        promise.resolve(result.toMap())
      } catch (e: Exception) {
        Log.w("ExpoDalreFen", "probeSupport failed", e)
        // Any exception is reported as api_too_low with every capability false, whatever its
        // cause.
        promise.resolve(
          mapOf(
            "supported" to false,
            "reason" to "api_too_low",
            "apiLevel" to Build.VERSION.SDK_INT,
            "hasBiometric" to false,
            "biometricStrength" to "none",
            "hasDeviceCredential" to false,
          )
        )
      }
    }
  }

  // ─── Helpers ─────────────────────────────────────────────────────────────

  private fun requireReactContext(): Context =
    appContext.reactContext ?: throw IllegalStateException("React context unavailable")

  /**
   * MODE_PRIVATE keeps this file readable by this app's UID only.
   */
  private fun getPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences("ca.dorbeza.mobile.dalrefen", Context.MODE_PRIVATE)

  /**
   * Returns null when the alias is absent or holds something other than a secret key. The caller
   * maps that null to unavailable.
   */
  private fun loadMasterKey(): SecretKey? {
    val ks = KeyStore.getInstance("AndroidKeyStore")
    ks.load(null)
    val entry = ks.getEntry("ca.dorbeza.mobile.dalrefen.master_key_wrap.v1", null)
    return (entry as? KeyStore.SecretKeyEntry)?.secretKey
  }

  /**
   * The key can only be used within 30 seconds of a user authentication, and that rule is fixed
   * once the key is generated.
   */
  private fun createMasterKey(context: Context): SecretKey {
    val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
    val builder = KeyGenParameterSpec.Builder(
      "ca.dorbeza.mobile.dalrefen.master_key_wrap.v1",
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      // Auth-required; not invalidated by biometric enrollment changes
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(false)
    // authType is chosen once at creation. With an enrolled strong fingerprint it is strong
    // biometric or credential. With only weak or no biometrics it is credential alone, and that
    // key then accepts only the device credential.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Allow strong biometric or device credential (PIN/passcode); credential
      // only when no strong biometric is available
      val authType = if (BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) ==
        BiometricManager.BIOMETRIC_SUCCESS) KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
        else KeyProperties.AUTH_DEVICE_CREDENTIAL
      // The first argument is the 30-second validity window.
      builder.setUserAuthenticationParameters(30, authType)
    } else {
      // Before API 30: timeout-based
      @Suppress("DEPRECATION")
      builder.setUserAuthenticationValidityDurationSeconds(30)
    }
    keyGenerator.init(builder.build())
    return keyGenerator.generateKey()
  }

  /**
   * Errors are logged and dropped so that clearWrap and setWrap carry on.
   */
  private fun deleteMasterKey() {
    try {
      val ks = KeyStore.getInstance("AndroidKeyStore")
      ks.load(null)
      if (ks.containsAlias("ca.dorbeza.mobile.dalrefen.master_key_wrap.v1")) {
        ks.deleteEntry("ca.dorbeza.mobile.dalrefen.master_key_wrap.v1")
      }
    } catch (e: Exception) {
      Log.w("ExpoDalreFen", "deleteKey failed (ignoring)", e)
    }
  }

  /**
   * No CryptoObject is bound to the prompt. Decryption therefore depends on the prompt's success
   * falling inside the key's 30-second authentication window.
   */
  private fun authenticateAndDecryptWrap(
    activity: FragmentActivity,
    ciphertextB64: String,
    ivB64: String,
    promise: Promise
  ) {
    val executor = ContextCompat.getMainExecutor(activity)
    val callback = object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        try {
          // The key can be gone while the prefs remain, for example after a Keystore reset. This
          // case resolves with unavailable instead of error.
          val key = loadMasterKey() ?: run {
            Log.w("ExpoDalreFen", "Keystore key missing at decrypt time")
            promise.resolve(mapOf("ok" to false, "reason" to "unavailable"))
            return
          }
          val cipher = Cipher.getInstance("AES/GCM/NoPadding")
          val iv = Base64.decode(ivB64, Base64.NO_WRAP)
          // A 128-bit tag length is used, matching the default that Cipher.init picks for GCM in
          // the store path.
          cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
          // doFinal checks the GCM tag, so altered ciphertext or a wrong IV throws here and
          // resolves with error.
          val plaintext = cipher.doFinal(Base64.decode(ciphertextB64, Base64.NO_WRAP))
          promise.resolve(mapOf("ok" to true, "wrap" to String(plaintext, Charsets.UTF_8)))
        } catch (e: Exception) {
          Log.w("ExpoDalreFen", "Decrypt failed after auth", e)
          promise.resolve(mapOf("ok" to false, "reason" to "error"))
        }
      }

      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Only terminal errors reach here. A single unrecognised fingerprint leaves the prompt
        // open and does not settle the promise. User or app cancellation maps to cancelled,
        // missing hardware or enrolment to unavailable, and anything else to error.
        val reason = when (errorCode) {
          BiometricPrompt.ERROR_USER_CANCELED,
          BiometricPrompt.ERROR_NEGATIVE_BUTTON,
          BiometricPrompt.ERROR_CANCELED -> "cancelled"
          BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
          BiometricPrompt.ERROR_NO_BIOMETRICS,
          BiometricPrompt.ERROR_HW_NOT_PRESENT,
          BiometricPrompt.ERROR_HW_UNAVAILABLE -> "unavailable"
          else -> "error"
        }
        Log.w("ExpoDalreFen", "Auth failed: code=$errorCode str=$errString reason=$reason")
        promise.resolve(mapOf("ok" to false, "reason" to reason))
      }
    }
    val prompt = BiometricPrompt(activity, executor, callback)
    val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
      .setTitle(activity.getString(R.string.phone_unlock_auth_title))
    // From API 30 the allowed authenticators are strong biometric or device credential. Earlier
    // versions use the device-credential flag instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
    } else {
      promptInfoBuilder.setDeviceCredentialAllowed(true)
    }
    // Errors thrown at once by authenticate, such as an invalid prompt setup, become the same
    // error result as a failed decrypt.
    try {
      prompt.authenticate(promptInfoBuilder.build())
    } catch (e: Exception) {
      Log.w("ExpoDalreFen", "authenticate() threw", e)
      promise.resolve(mapOf("ok" to false, "reason" to "error"))
    }
  }

  /**
   * Encrypts the wrap only after the user authenticates, creating a new key each time. Failures
   * reject the promise instead of resolving with a map.
   */
  private fun authenticateAndStoreWrap(
    activity: FragmentActivity,
    context: Context,
    wrap: String,
    promise: Promise
  ) {
    val executor = ContextCompat.getMainExecutor(activity)
    val callback = object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        try {
          // Delete any existing Keystore key so setWrap always starts from a fresh key. This
          // happens only once the prompt succeeds, so a cancelled or failed prompt leaves the
          // stored wrap readable. The new key's 30-second use window counts from that success.
          deleteMasterKey()
          val key = createMasterKey(context)
          val cipher = Cipher.getInstance("AES/GCM/NoPadding")
          // No IV is passed, so the cipher generates a random one for GCM. It must be read after
          // init and stored, because decryption needs it.
          cipher.init(Cipher.ENCRYPT_MODE, key)
          val iv = cipher.iv
          val ciphertext = cipher.doFinal(wrap.toByteArray(Charsets.UTF_8))
          // apply() updates the in-memory prefs at once and writes to disk later. A getWrap that
          // follows right after this resolve already sees the new values.
          getPreferences(context).edit()
            .putString("wrap_ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .putString("wrap_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .putBoolean("wrap_present", true)
            .apply()
          promise.resolve(null)
        } catch (e: Exception) {
          Log.w("ExpoDalreFen", "Encrypt failed after auth", e)
          promise.reject("SET_WRAP_FAILED", e.message, e)
        }
      }

      override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        Log.w("ExpoDalreFen", "setWrap auth failed: code=$errorCode str=$errString")
        // Every terminal error rejects with SET_WRAP_CANCELLED and the platform's message,
        // including missing hardware. Earlier stored values stay untouched.
        promise.reject("SET_WRAP_CANCELLED", errString.toString(), null)
      }
    }
    val prompt = BiometricPrompt(activity, executor, callback)
    val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
      .setTitle(context.getString(R.string.phone_unlock_enroll_title))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      promptInfoBuilder.setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
    } else {
      promptInfoBuilder.setDeviceCredentialAllowed(true)
    }
    try {
      // A synchronous throw from authenticate rejects with SET_WRAP_FAILED, not
      // SET_WRAP_CANCELLED.
      prompt.authenticate(promptInfoBuilder.build())
    } catch (e: Exception) {
      Log.w("ExpoDalreFen", "setWrap authenticate() threw", e)
      promise.reject("SET_WRAP_FAILED", e.message, e)
    }
  }
}
