package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

/**
 * The device's own check that its owner is present, for the passkey sheets: biometrics, or the
 * screen lock's PIN, pattern or password.
 */
internal object DevicePrompt {
    /** Whether a screen lock is set; without one the prompt has nothing to check against. */
    fun available(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /**
     * Shows the prompt over [activity]. [onResult] runs once on the main thread: true when the
     * owner is verified, false when the prompt ends otherwise (cancelled, locked out, no
     * hardware). A single failed attempt leaves the prompt open.
     */
    fun show(activity: Activity, detail: String, title: String, onResult: (Boolean) -> Unit) {
        BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setSubtitle(detail)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
            .authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
            })
    }
}
