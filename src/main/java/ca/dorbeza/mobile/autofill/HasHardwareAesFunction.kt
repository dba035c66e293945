package ca.dorbeza.mobile.autofill

import android.os.Build

/**
 * Returns true when any ABI supported by the device contains "arm64".
 */
class HasHardwareAesFunction : Function1<Array<out Any?>, Any?> {
    /**
     * The argument array is ignored; substring match means "arm64-v8a" counts.
     */
    override fun invoke(it: Array<out Any?>): Any =
        Build.SUPPORTED_ABIS.any { it.contains("arm64") }
}
