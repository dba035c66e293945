/*
 * Answers the system's credential create, get and clear callbacks. The get path reads the master
 * key, validates the vault cache with it and loads passkeys only when passkey options exist. It
 * then wipes the key and passkey private keys, filters entries against the caller, and wipes the
 * password and private-key bytes of every parsed entry before responding. The create path checks
 * the relying party for passkeys and offers a single entry that opens a save or register activity.
 * Clearing deletes both the cache and the stored master key, the shared state the get path depends
 * on.
 */
package ca.dorbeza.mobile.autofill

import ca.dorbeza.mobile.R
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnknownException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Log

// Credential provider: lists passkey and password entries from the encrypted vault cache.
// Without a usable cache, a password request gets an entry that opens the app instead.
class WiggCredentialProviderService : CredentialProviderService() {

    // Handles passkey create and password save.
    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>,
    ) {
        val isPassword = request is BeginCreatePasswordCredentialRequest
        val isPasskey = request is BeginCreatePublicKeyCredentialRequest

        // A request that is neither a password nor a passkey create is reported as an error rather
        // than an empty response.
        if (!isPassword && !isPasskey) {
            Log.d(TAG, "Unsupported create request type: ${request.type}")
            callback.onError(CreateCredentialUnknownException())
            return
        }

        // Passkey registration is offered only for a canonical relying party ID that
        // PasskeyPolicy does not report as an own account; otherwise the response has no entries.
        if (isPasskey) {
            // Unparsable creation options yield a null rpId, which ends in an empty response, not
            // an error.
            val rpId = PasskeyProvider.parseCreationOptions(
                (request as BeginCreatePublicKeyCredentialRequest).requestJson
            )?.rpId
            if (rpId == null || !PasskeyPolicy.isCanonicalRpId(rpId)
                || PasskeyPolicy.isOwnAccount(rpId, request.callingAppInfo?.packageName)
            ) {
                Log.d(TAG, "Passkey create not offered for this relying party")
                callback.onResult(BeginCreateCredentialResponse())
                return
            }
        }

        val activityClass = if (isPasskey) PasskeyRegisterActivity::class.java else CredentialSaveActivity::class.java
        val intent = Intent(this, activityClass).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // With no calling app, the request code is null.hashCode(), which is 0.
        // FLAG_UPDATE_CURRENT makes a later entry with the same code and intent replace the extras
        // of the earlier one. FLAG_MUTABLE lets the framework attach the request when the intent
        // fires.
        val pendingIntent = PendingIntent.getActivity(
            this, request.callingAppInfo?.packageName.hashCode(), intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val entry = CreateEntry.Builder(
            accountName = getString(
                if (isPasskey) R.string.autofill_passkey_create_entry else R.string.autofill_save_create_entry
            ),
            pendingIntent = pendingIntent,
        ).apply {
            // A password save names the calling host, or says that no site is verified.
            if (!isPasskey) {
                // If callingAppInfo is null or callerHost returns null, the elvis operator falls
                // back to the localized no-verified-site text.
                setDescription(request.callingAppInfo?.let { SaveFlow.callerHost(this@WiggCredentialProviderService, it) }
                    ?: SaveFlow.localized(this@WiggCredentialProviderService).getString(R.string.autofill_no_verified_site))
            }
        }.build()

        callback.onResult(
            BeginCreateCredentialResponse.Builder().addCreateEntry(entry).build()
        )
    }

    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>,
    ) {
        // An option of any other type is ignored. A request holding only such options gets an
        // empty response.
        val passwordOptions = request.beginGetCredentialOptions.filterIsInstance<BeginGetPasswordOption>()
        val passkeyOptions = request.beginGetCredentialOptions.filterIsInstance<BeginGetPublicKeyCredentialOption>()

        if (passwordOptions.isEmpty() && passkeyOptions.isEmpty()) {
            callback.onResult(BeginGetCredentialResponse())
            return
        }

        val key = SecureMasterKeyStore.read(this)
        if (key == null) {
            // Without a master key, only a password option produces the login-required entry. A
            // passkey-only request gets an empty response.
            val entry = passwordOptions.firstOrNull()?.let { buildLoginRequiredEntry(it) }
            if (entry != null) {
                callback.onResult(BeginGetCredentialResponse.Builder().addCredentialEntry(entry).build())
            } else {
                callback.onResult(BeginGetCredentialResponse())
            }
            return
        }

        val parsed = try {
            VaultCacheReader.readAndValidateCache(this, key)
        } catch (e: CacheError) {
            // The key is wiped on every failure path before returning, so no copy outlives this
            // call.
            CryptoHelper.zeroMemory(key)
            // Stale and MalformedEntry lead to a reopen entry. Other cache errors list nothing.
            if (e is CacheError.Stale || e is CacheError.MalformedEntry) {
                Log.d(TAG, "Cache stale or refused -> reopen entry")
                val entry = passwordOptions.firstOrNull()?.let { buildLoginRequiredEntry(it) }
                callback.onResult(if (entry != null) {
                    BeginGetCredentialResponse.Builder().addCredentialEntry(entry).build()
                } else {
                    BeginGetCredentialResponse()
                })
            } else {
                Log.d(TAG, "Cache unavailable for credential listing")
                callback.onResult(BeginGetCredentialResponse())
            }
            return
        } catch (_: Exception) {
            // Any non-CacheError failure is treated like an unavailable cache and lists nothing.
            CryptoHelper.zeroMemory(key)
            Log.d(TAG, "Cache unavailable for credential listing")
            callback.onResult(BeginGetCredentialResponse())
            return
        }

        // Passkeys are loaded into a separate list; their private keys are wiped right away,
        // only their ids and labels are needed below.
        val passkeyEntries = try {
            // A load failure degrades to no passkey entries instead of failing the whole request.
            // The finally block wipes the key whether the load ran, was skipped or threw.
            if (passkeyOptions.isEmpty()) emptyList() else PasskeyEntries.load(this, key, parsed)
        } catch (_: Exception) {
            emptyList()
        } finally {
            CryptoHelper.zeroMemory(key)
        }
        passkeyEntries.forEach { CryptoHelper.zeroMemory(it.privateKeyBytes) }

        // On cancellation, the parsed entries' secrets are still wiped before the empty response,
        // matching the normal path below.
        if (cancellationSignal.isCanceled) {
            for (cacheEntry in parsed.entries) {
                CryptoHelper.zeroMemory(cacheEntry.passwordBytes)
                CryptoHelper.zeroMemory(cacheEntry.privateKeyBytes)
            }
            callback.onResult(BeginGetCredentialResponse())
            return
        }
        val response = BeginGetCredentialResponse.Builder()
        // The PasskeyCaller is built only on the first access, when a passkey option has parsed.
        // It is then reused for every later option.
        val caller by lazy {
            request.callingAppInfo?.let { info -> PasskeyCaller(this, info) }
        }

        for (option in passkeyOptions) {
            val params = PasskeyProvider.parseRequestOptions(option.requestJson) ?: continue
            // Skip relying parties the caller is refused or not allowed to use.
            val current = caller ?: continue
            // Both checks run without network access. A Refused client-data result or a failed
            // mayUse skips the whole option, not single entries.
            if (current.clientData(params.rpId, requestHash = null) == PasskeyPolicy.ClientData.Refused
                || !current.mayUse(this, params.rpId, network = false)
            ) continue
            // Every passkey matching the option's parameters becomes its own entry. The private
            // keys are already zeroed here; only the id, username, label and url are read.
            for (entry in passkeyEntries.filter { PasskeyProvider.matches(it, params) }) {
                val intent = Intent(this, PasskeyGetActivity::class.java).apply {
                    putExtra("ca.dorbeza.mobile.autofill.PASSKEY_ENTRY_ID", entry.id)
                }
                // The pk: prefix gives passkey request codes different inputs from password
                // entries, which hash the bare id.
                val pendingIntent = PendingIntent.getActivity(
                    this, "pk:${entry.id}".hashCode(), intent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // An empty username falls back to the label, so the entry still has visible text.
                response.addCredentialEntry(
                    PublicKeyCredentialEntry.Builder(
                        this,
                        username = entry.username.ifEmpty { entry.label },
                        pendingIntent = pendingIntent,
                        beginGetPublicKeyCredentialOption = option,
                    ).apply {
                        // The display name prefers the label and falls back to the url when the
                        // label is empty.
                        setDisplayName(entry.label.ifEmpty { entry.url })
                    }.build()
                )
            }
        }

        val callingApp = request.callingAppInfo?.packageName
        // Only entries of type 0 with a non-empty username are candidates for password matching.
        val entries = parsed.entries.filter { it.entryType == 0 && it.username.isNotEmpty() }
        // Password entries are offered only when a password option exists and the calling package
        // is known; otherwise the list is empty.
        val matched = if (passwordOptions.isEmpty()) {
            emptyList()
        } else if (callingApp != null) {
            // Associations from the cache and from the module are merged, and distinct drops
            // duplicates before domain matching.
            val associations = (parsed.userAssociations + ExpoAutofillProviderModule.readUserAssociations(this)).distinct()
            val domainMatched = AppDomainMatcher.findMatchingEntries(this, callingApp, entries, associations)
            // Heuristic scoring runs only when domain matching finds nothing. Entries scoring at
            // least the threshold are sorted by score, and at most three are kept. If five entries
            // pass, the top three by score remain, and since the sort is stable, ties keep cache
            // order.
            domainMatched.ifEmpty {
                entries.map { it to HeuristicMatcher.score(callingApp, it) }
                    .filter { (_, score) -> score >= HeuristicMatcher.MATCH_THRESHOLD }
                    .sortedByDescending { (_, score) -> score }
                    .take(3)
                    .map { (candidate, _) -> candidate }
            }
        } else {
            emptyList()
        }

        for (cacheEntry in matched) {
            // The activity receives only the entry id and the calling package, so it must look the
            // entry up again to get the secret.
            val intent = Intent(this, CredentialProviderActivity::class.java).apply {
                putExtra("ca.dorbeza.mobile.autofill.ENTRY_ID", cacheEntry.id)
                callingApp?.let { putExtra("ca.dorbeza.mobile.autofill.CALLING_PACKAGE", it) }
            }
            val pendingIntent = PendingIntent.getActivity(
                this, cacheEntry.id.hashCode(), intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Every password entry is tied to the first password option, even when the request
            // holds several.
            response.addCredentialEntry(
                PasswordCredentialEntry.Builder(
                    this,
                    username = cacheEntry.username,
                    pendingIntent = pendingIntent,
                    beginGetPasswordOption = passwordOptions.first(),
                ).apply {
                    setDisplayName(cacheEntry.label.ifEmpty { cacheEntry.url })
                }.build()
            )
        }

        // Wipe the cached secrets before responding.
        for (cacheEntry in parsed.entries) {
            // This loop covers all parsed entries, including those filtered out above, not just
            // the ones offered.
            CryptoHelper.zeroMemory(cacheEntry.passwordBytes)
            CryptoHelper.zeroMemory(cacheEntry.privateKeyBytes)
        }

        callback.onResult(response.build())
    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>,
    ) {
        // The cache is deleted before the key. If the key deletion throws, the cache is already
        // gone and the caller still gets an error.
        try {
            VaultCacheReader.deleteCache(this)
            SecureMasterKeyStore.delete(this)
            callback.onResult(null)
        } catch (_: Exception) {
            callback.onError(ClearCredentialUnknownException("Failed to clear credential state"))
        }
    }

    /**
     * Builds a password entry that only launches the app, for use when the vault cannot be read.
     * Any failure returns null, and the callers then answer with an empty response.
     */
    private fun buildLoginRequiredEntry(option: BeginGetPasswordOption): PasswordCredentialEntry? {
        return try {
            // When the package has no launch intent, an explicit MAIN/LAUNCHER intent scoped to
            // this package is used instead.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(Intent.ACTION_MAIN).apply {
                    setPackage(packageName)
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }
            // The fixed request code means each call replaces the previous login-required
            // PendingIntent instead of adding a new one.
            val pendingIntent = PendingIntent.getActivity(
                this, 1001, launchIntent.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                },
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            PasswordCredentialEntry.Builder(
                this,
                username = getString(R.string.autofill_login_required),
                pendingIntent = pendingIntent,
                beginGetPasswordOption = option,
            ).apply {
                setDisplayName(getString(R.string.autofill_login_subtitle))
            }.build()
        } catch (_: Exception) {
            Log.d(TAG, "Failed to build login-required entry")
            null
        }
    }

    companion object {
        private const val TAG = "WiggCredentialProvider"
    }
}
