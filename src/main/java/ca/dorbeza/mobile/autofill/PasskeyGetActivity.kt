/*
 * Serves a passkey sign-in request. onCreate reads the request and its first public-key option,
 * checks that a screen lock exists, then checks the caller on the worker thread. Back on the main
 * thread it shows a device prompt, and on success signAndDeliver signs on the worker. Every path
 * ends with setResult(RESULT_OK) and finish(), carrying either a credential response or an
 * exception. The caller check and the signing share one single-thread executor, which onDestroy
 * shuts down.
 */
package ca.dorbeza.mobile.autofill

import ca.dorbeza.mobile.R
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.PendingIntentHandler
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * Passkey sign-in: reads the provider get request from the launching intent,
 * verifies the caller, asks for device authentication, signs an assertion
 * with the matching stored passkey and hands the WebAuthn response JSON back
 * to the requesting app.
 *
 * Failures are returned to the requesting app as credential errors.
 */
class PasskeyGetActivity : Activity() {

    /**
     * One thread runs the caller check and, later, the signing, so they never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Errors still go back with RESULT_OK; the exception travels inside the intent.
     */
    private fun finishWith(error: GetCredentialException) {
        val resultIntent = Intent()
        // If attaching the exception throws, the empty intent is returned anyway.
        runCatching { PendingIntentHandler.setGetCredentialException(resultIntent, error) }
        runOnUiThread {
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun signAndDeliver(
        requestParams: PasskeyProvider.RequestParams,
        clientData: PasskeyPolicy.ClientData,
    ) {
        // A missing key aborts before any cache read.
        val masterKey = SecureMasterKeyStore.read(this)
        if (masterKey == null) {
            Log.d(TAG, "Master key unavailable")
            toast(R.string.autofill_save_no_master_key)
            finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
            return
        }
        var parsed: ParsedCache? = null
        val cache = try {
            parsed = VaultCacheReader.readAndValidateCache(this, masterKey)
            // Password bytes of every entry whose entryType is not 3 are wiped right after
            // validation, before passkeys are loaded.
            parsed.entries.forEach { if (it.entryType != 3) CryptoHelper.zeroMemory(it.passwordBytes) }
            PasskeyEntries.load(this, masterKey, parsed)
        } catch (_: Exception) {
            Log.d(TAG, "Cache unavailable")
            // parsed stays null if readAndValidateCache itself threw, so nothing is wiped then.
            parsed?.entries?.forEach { CryptoHelper.zeroMemory(it.privateKeyBytes) }
            null
        } finally {
            // Runs on both success and failure, so the master key is wiped once the cache is
            // loaded or has failed.
            CryptoHelper.zeroMemory(masterKey)
        }
        if (cache == null) {
            toast(R.string.autofill_passkey_get_failed)
            finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
            return
        }
        try {
            val preferred = intent.getStringExtra(EXTRA_ENTRY_ID)
            // The entry named by EXTRA_ENTRY_ID wins only if it also matches the request;
            // otherwise the provider's own search picks one.
            val passkey = cache.firstOrNull { it.id == preferred && PasskeyProvider.matches(it, requestParams) }
                ?: PasskeyProvider.findMatchingPasskey(cache, requestParams)
            if (passkey == null) {
                Log.d(TAG, "No matching passkey")
                toast(R.string.autofill_passkey_get_failed)
                finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
                return
            }
            val responseJson = PasskeyProvider.buildAssertionResponseJson(passkey, requestParams, clientData)
            val result = Intent()
            PendingIntentHandler.setGetCredentialResponse(result, GetCredentialResponse(PublicKeyCredential(responseJson)))
            runOnUiThread {
                setResult(RESULT_OK, result)
                finish()
            }
        } catch (_: Exception) {
            Log.w(TAG, "Assertion failed")
            toast(R.string.autofill_passkey_get_failed)
            finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
            return
        } finally {
            // Runs even after the early return and the catch, so every loaded private key is wiped
            // on all three outcomes.
            cache.forEach { CryptoHelper.zeroMemory(it.privateKeyBytes) }
        }
    }

    private fun toast(message: Int) {
        runOnUiThread { Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // runCatching turns a throwing retrieval into null, handled like an absent request.
        val getRequest = runCatching { PendingIntentHandler.retrieveProviderGetCredentialRequest(intent) }.getOrNull()
        if (getRequest == null) {
            Log.w(TAG, "No get request")
            finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
            return
        }
        // Only the first public-key option is served; other option types are ignored.
        val option = getRequest.credentialOptions
            .filterIsInstance<GetPublicKeyCredentialOption>()
            .firstOrNull()
        val requestParams = option?.let { PasskeyProvider.parseRequestOptions(it.requestJson) }
        // Checking option too lets it be used as non-null inside the worker lambda.
        if (requestParams == null || option == null) {
            Log.w(TAG, "No usable public-key option")
            finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
            return
        }

        // The screen-lock check runs before any background work is queued.
        if (!DevicePrompt.available(this)) {
            toast(R.string.autofill_passkey_no_screen_lock)
            finishWith(GetCredentialUnknownException("No screen lock"))
            return
        }
        // Caller checks run off the main thread; a caller without usable
        // client data or without permission for the RP ID is refused.
        worker.execute {
            val caller = PasskeyCaller(this, getRequest.callingAppInfo)
            val clientData = caller.clientData(requestParams.rpId, option.clientDataHash)
            // Both conditions must pass: usable client data and permission for the RP ID, checked
            // with network = false.
            val authorized = clientData != PasskeyPolicy.ClientData.Refused &&
                caller.mayUse(this, requestParams.rpId, network = false)
            runOnUiThread {
                // The activity may have finished while the worker ran; then nothing more is done.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!authorized) {
                    Log.w(TAG, "Caller may not use passkeys for this site")
                    finishWith(GetCredentialUnknownException("VAULTAPP could not complete the passkey sign-in"))
                    return@runOnUiThread
                }
                DevicePrompt.show(
                    this,
                    requestParams.rpId,
                    getString(R.string.autofill_passkey_auth_get),
                ) { authenticated ->
                    if (authenticated) {
                        // Signing decrypts the vault, so it runs on the worker rather than the
                        // main thread.
                        worker.execute { signAndDeliver(requestParams, clientData) }
                    } else {
                        // A failed prompt is reported as a cancellation, unlike the other
                        // failures.
                        finishWith(GetCredentialCancellationException("Not verified"))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown() stops new tasks, but a task already queued still runs.
        worker.shutdown()
    }

    companion object {
        const val EXTRA_ENTRY_ID = "ca.dorbeza.mobile.autofill.PASSKEY_ENTRY_ID"
        private const val TAG = "VaultappPasskeyGet"
    }
}
