package ca.dorbeza.mobile.autofill

import android.os.Build
import java.io.File

/**
 * Root / compromise detection from what the device itself shows: a build signed with test keys,
 * or a `su` binary in one of the places root tools install it.
 */
object DeviceIntegrityCheck {
    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su",
        "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/system/app/Superuser.apk",
    )

    fun isCompromised(): Boolean =
        Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }
}
