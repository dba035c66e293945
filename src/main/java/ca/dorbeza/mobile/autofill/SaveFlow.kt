package ca.dorbeza.mobile.autofill

import androidx.credentials.provider.CallingAppInfo
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers for the autofill save flow: the host a fill or save is for (a browser-attributed origin,
 * else the app's own verified asset domain), the save decision, and the app-locale context.
 */
object SaveFlow {
    /** The host a user is saving/filling for: browser-attributed origin when present, else the app's
     * verified asset domain. Null for an unverified caller. */
    fun callerHost(context: Context, caller: CallingAppInfo): String? {
        val browserHost = privilegedOrigin(context, caller)?.let { Uri.parse(it).host }
        // A browser-attributed host wins over the app's asset domain. An empty or unparseable
        // origin falls through to the app domain. Lowercasing keeps host comparisons consistent.
        if (!browserHost.isNullOrEmpty()) return browserHost.lowercase()
        return verifiedAppDomain(context, caller.packageName)
    }

    /** A privileged-app allowlist (`apps` → android package → release signatures) for exactly the
     * certificate fingerprints [packageName] is installed with. */
    private fun allowlistJson(packageName: String, fingerprints: List<String>): String {
        val signatures = JSONArray()
        fingerprints.forEach {
            // One signature entry per installed fingerprint, so two fingerprints give two entries
            // and the allowlist covers exactly the certificates on the device.
            signatures.put(JSONObject().put("build", "release").put("cert_fingerprint_sha256", it))
        }
        val app = JSONObject()
            .put("type", "android")
            .put("info", JSONObject().put("package_name", packageName).put("signatures", signatures))
        return JSONObject().put("apps", JSONArray().put(app)).toString()
    }

    /** The origin reported for the caller when it is a browser that [PrivilegedBrowsers] trusts for
     * web domains, resolved against an allowlist built from the browser's installed signing
     * certificates; null otherwise, or when the origin cannot be resolved or is empty. */
    fun privilegedOrigin(context: Context, caller: CallingAppInfo): String? {
        val packageName = caller.packageName
        val cert = SigningCertVerifier.installed(context, packageName)
        // Both the browser trust check and an installed certificate are required; failing either
        // yields null.
        if (!PrivilegedBrowsers.trustsWebDomain(packageName, cert) || cert == null) return null
        // Any exception while resolving becomes null, and an empty origin is treated as no origin.
        return runCatching { caller.getOrigin(allowlistJson(packageName, cert.fingerprints)) }
            .getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /** The first asset domain the package declares whose certificates it is verified against, or null. */
    fun verifiedAppDomain(context: Context, packageName: String): String? =
        DALResolver.getDeclaredDomainsForPackage(context, packageName)
            ?.entries?.firstOrNull { SigningCertVerifier.verifyCert(context, packageName, it.value) }
            ?.key

    /** The save decision: the offer to prompt with, plus the kept creates it was made against. */
    internal data class Decided(val offer: SaveDecision.Offer, val kept: List<PendingAutofillWrites.KeptCreate>)

    /** A login submitted during the fill, carried to the post-save Activity. The entry ids and
     * `keptRecordId` locate write-ups this login may supersede. */
    data class Submitted(
        val username: String,
        val password: String,
        val host: String?,
        val appPackage: String,
        val filledEntryIds: List<String>,
        val keptRecordId: String?,
    )

    /** Loads the kept write-ups and the cache's logins and runs [SaveDecision]. Null when no master
     * key is stored. Zeros the master key and the cached password bytes on every path. Writes
     * nothing. [cached], when given, are the cache's entries the caller already read. */
    internal fun decide(
        context: Context,
        submitted: Submitted,
        identity: PendingIdentityStore.Identity,
        cached: List<CacheEntry>? = null,
    ): Decided? {
        /**
         * No stored key means no decision. From here on masterKey must reach the finally block to
         * be zeroed.
         */
        val masterKey = SecureMasterKeyStore.read(context) ?: return null
        /**
         * Declared outside the try so the finally can zero whatever cache entries were read.
         */
        var entries: List<CacheEntry>? = null
        return try {
            // An unreadable pending-write store counts as no kept creates instead of failing the
            // decision.
            val keptCreates = runCatching {
                PendingAutofillWrites.keptCreates(PendingWriteStore.forNoBackupDir(context.noBackupFilesDir), identity, masterKey)
            }.getOrDefault(emptyList())
            // A cache that fails to read or validate leaves entries null, so the decision runs
            // with no cached logins.
            entries = cached ?: runCatching { VaultCacheReader.readAndValidateCache(context, masterKey) }.getOrNull()?.entries
            val host = submitted.host
            val cachedLogins = entries.orEmpty()
                .filter {
                    // Login entries only: the ones the fill used match by id, the rest by site
                    // against the submitted host (none without a host).
                    it.entryType == 0 &&
                        (it.id in submitted.filledEntryIds ||
                            (host != null && SaveDecision.hostOf(it.url)?.let { entryHost -> SaveDecision.sameSiteForFill(entryHost, host) } == true))
                }
                .map { SaveDecision.Saved(it.id, it.label, it.url, it.username, String(it.passwordBytes, Charsets.UTF_8)) }
            // cacheRecent is true only when the vault synced within RECENT_SYNC_MS.
            val offer = SaveDecision.decide(
                submittedUsername = submitted.username,
                submittedPassword = submitted.password,
                requestHost = submitted.host,
                filledEntryIds = submitted.filledEntryIds,
                keptRecordId = submitted.keptRecordId,
                kept = keptCreates.map { it.kept },
                saved = cachedLogins,
                cacheRecent = VaultCacheReader.syncedWithin(context, RECENT_SYNC_MS),
            )
            // Returns the same kept creates the offer was computed against.
            Decided(offer, keptCreates)
        } finally {
            // Runs on the success, null and exception paths alike.
            CryptoHelper.zeroMemory(masterKey)
            // Only entries that were actually read are zeroed; null when the cache read failed.
            entries?.forEach { CryptoHelper.zeroMemory(it.passwordBytes) }
        }
    }

    /** How recently the vault must have synced (one day) to count as recent for the decision. */
    private const val RECENT_SYNC_MS = 24 * 60 * 60 * 1000L

    /** A context bound to the in-app language [PendingIdentityStore] holds, else [context]
     * unchanged. */
    fun localized(context: Context): Context {
        // With no stored language tag, the caller's context is returned as is.
        val tag = PendingIdentityStore(context.noBackupFilesDir).language() ?: return context
        // Works on a copy, so the shared resources configuration is not changed.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        // The returned context carries the new locale; the original context keeps its own.
        return context.createConfigurationContext(configuration)
    }
}
