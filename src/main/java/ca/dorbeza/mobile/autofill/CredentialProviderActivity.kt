/*
 * Resolves one vault entry, chosen by the id in the launching intent, and hands it back to the
 * caller as a password credential through the androidx.credentials pending-intent result. onCreate
 * reads the master key, then loads and validates the cache, then zeroes the key and finds the
 * entry. A missing id, key, cache or entry ends the activity with RESULT_CANCELED. If a calling
 * package is given and the matcher does not tie it to the entry, a warning dialog decides whether
 * the credential is delivered. The coded paths that end the activity after the cache loads all
 * zero the cached password bytes first.
 */
package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential
import androidx.credentials.provider.PendingIntentHandler
import ca.dorbeza.mobile.R

/** Delivers the credential of the selected entry to the calling app. */
class CredentialProviderActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The entry id is required, because without it nothing can be looked up.
        val entryId = intent.getStringExtra(EXTRA_ENTRY_ID)
        if (entryId == null) {
            Log.d(TAG, "No entry ID in intent")
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        val masterKey = SecureMasterKeyStore.read(this)
        if (masterKey == null) {
            Log.d(TAG, "Master key unavailable")
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Any exception from reading or validating the cache is turned into null, so a failed read
        // and a missing cache take the same cancel path below.
        val cache: ParsedCache? = try {
            VaultCacheReader.readAndValidateCache(this, masterKey)
        } catch (_: Exception) {
            Log.d(TAG, "Cache unavailable")
            null
        }

        // The key is zeroed on both branches: here before cancelling, and just below once the
        // cache is held.
        if (cache == null) {
            CryptoHelper.zeroMemory(masterKey)
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        CryptoHelper.zeroMemory(masterKey)

        // The ONLY entry looked up is the one the user explicitly selected.
        val entry = cache.entries.firstOrNull { it.id == entryId }
        // The cache is dropped here, so every entry's password bytes are wiped, not only those of
        // the one that was sought.
        if (entry == null) {
            zeroAllPasswords(cache)
            Log.d(TAG, "Entry not found in cache")
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Package-mismatch gate: if the calling package is not matched to
        // this entry, show an explicit warning dialog instead of silently
        // returning a credential. The user must confirm before the
        // credential is delivered.
        val callingPackage = intent.getStringExtra(EXTRA_CALLING_PACKAGE)
        // With no calling-package extra, the match check is skipped and the credential is
        // delivered directly.
        if (callingPackage != null) {
            val associations = AssociationStore.read(this)
            if (!AppDomainMatcher.isEntryMatchedForPackage(this, callingPackage, entry, associations)) {
                // Returning here leaves the activity open on the dialog; its callbacks then own
                // delivery or cancellation, and the zeroing of the cache.
                showMismatchWarning(entry, callingPackage, cache)
                return
            }
            // Matched via AppDomainMatcher: record the association.
            AssociationStore.add(this, callingPackage, entry.id, "dal")
        }

        deliverCredential(entry, cache)
    }

    private fun showMismatchWarning(
        entry: CacheEntry,
        callingPackage: String,
        cache: ParsedCache,
    ) {
        // The label, icon and anti-phishing marker are shown together in the warning dialog.
        val appName = getAppLabel(callingPackage)
        val dialogView = layoutInflater.inflate(R.layout.dialog_autofill_mismatch, null)
        dialogView.findViewById<TextView>(R.id.mismatch_message).text =
            getString(R.string.autofill_mismatch_message, appName)
        try {
            val icon = packageManager.getApplicationIcon(callingPackage)
            dialogView.findViewById<ImageView>(R.id.mismatch_icon).setImageDrawable(icon)
        } catch (_: Exception) {
            // App icon unavailable -- use default
        }
        AntiPhishingHeaderBinder.bind(this, dialogView, cache.antiPhishingMarker)
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setView(dialogView)
            .setPositiveButton(R.string.autofill_mismatch_continue) { _, _ ->
                // User chose to continue -- associate this package with the
                // entry and deliver the credential.
                AssociationStore.add(this, callingPackage, entry.id, "user")
                // This path records the association with source "user", while the automatic match
                // above records "dal".
                deliverCredential(entry, cache)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                zeroAllPasswords(cache)
                setResult(RESULT_CANCELED)
                finish()
            }
            .setOnCancelListener {
                zeroAllPasswords(cache)
                setResult(RESULT_CANCELED)
                finish()
            }
            .show()
    }

    private fun deliverCredential(entry: CacheEntry, cache: ParsedCache) {
        // The password String is decoded before zeroAllPasswords runs, because that call wipes
        // this entry's byte array as well.
        val password = String(entry.passwordBytes, Charsets.UTF_8)
        val response = GetCredentialResponse(
            PasswordCredential(entry.username, password),
        )
        zeroAllPasswords(cache)
        val result = Intent()
        PendingIntentHandler.setGetCredentialResponse(result, response)
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Falls back to the raw package name when the package or its label cannot be resolved.
     */
    private fun getAppLabel(packageName: String): String = try {
        val ai = packageManager.getApplicationInfo(packageName, 0)
        packageManager.getApplicationLabel(ai).toString()
    } catch (_: Exception) {
        packageName
    }

    /**
     * Overwrites the byte arrays in place for every entry in the cache.
     */
    private fun zeroAllPasswords(cache: ParsedCache) {
        for (entry in cache.entries) {
            CryptoHelper.zeroMemory(entry.passwordBytes)
        }
    }

    companion object {
        /**
         * Intent extra keys: the entry id is required, while the calling package is optional and
         * enables the mismatch check.
         */
        const val EXTRA_ENTRY_ID: String = "ca.dorbeza.mobile.autofill.ENTRY_ID"
        const val EXTRA_CALLING_PACKAGE: String = "ca.dorbeza.mobile.autofill.CALLING_PACKAGE"
        private const val TAG = "WiggCredentialActivity"
    }
}
