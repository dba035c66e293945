package ca.dorbeza.mobile.autofill

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Reads an installed app's signing certificates via PackageInfo and checks them
 * against the DAL entry's fingerprints.
 */
object SigningCertVerifier {

    /** Signing info for `packageName` (SHA-256 fingerprints, uppercase and
     *  colon-separated), or null if it isn't installed / can't be inspected. */
    fun installed(context: Context, packageName: String): PrivilegedBrowsers.Installed? {
        // Any failure, including a package that isn't installed, gives null rather than an
        // exception.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pi = context.packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                val si = pi.signingInfo ?: return null
                // A multi-signer app is judged on its current signer set; a single signer also
                // brings the certificates it rotated from.
                val signers = if (si.hasMultipleSigners()) si.apkContentsSigners
                              else si.signingCertificateHistory
                PrivilegedBrowsers.Installed(fingerprints(signers), si.hasMultipleSigners(), isSystem(pi.applicationInfo))
            } else {
                @Suppress("DEPRECATION")
                val pi = context.packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES
                )
                @Suppress("DEPRECATION")
                val sigs = pi.signatures
                // Before P there is no signing info, so "multiple signers" just means more than
                // one signature. Missing signatures give an empty list.
                PrivilegedBrowsers.Installed(fingerprints(sigs), (sigs?.size ?: 0) > 1, isSystem(pi.applicationInfo))
            }
        } catch (_: Exception) {
            null
        }
    }

    /** The DAL "verifyCert" decision. Multi-signer → every app signer must be on
     *  the allow-list; single-signer → at least one matching fingerprint. */
    fun verifyCert(context: Context, packageName: String, dalFingerprints: List<String>): Boolean {
        val inst = installed(context, packageName) ?: return false
        // Without this, `all` on an empty list would pass a multi-signer app.
        if (inst.fingerprints.isEmpty()) return false
        // Only the case is normalized, so allow-list entries must already be colon-separated.
        val allow = dalFingerprints.map { it.uppercase() }.toSet()
        return if (inst.hasMultipleSigners) {
            inst.fingerprints.all { it in allow }
        } else {
            inst.fingerprints.any { it in allow }
        }
    }

    /**
     * Each certificate gives 32 digest bytes, rendered as 95 characters, e.g. "AB:01:…".
     */
    private fun fingerprints(certs: Array<Signature>?): List<String> =
        (certs ?: emptyArray()).map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }

    /**
     * Missing application info counts as not a system app.
     */
    private fun isSystem(info: ApplicationInfo?): Boolean =
        info != null && (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
}
