package ca.dorbeza.mobile.autofill

import ca.dorbeza.mobile.R
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.provider.PendingIntentHandler

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The register-a-passkey sheet. It shows the relying party and user name,
 * keeps the create button disabled until the device prompt has succeeded and
 * the vault cache has been read, and answers a cancel with a cancellation
 * error.
 *
 * A fresh keypair is minted when Create is tapped and queued as a pending
 * record through [PendingAutofillWrites]; the registration response is only
 * returned once that record has been written.
 */
class PasskeyRegisterActivity : Activity() {
    companion object {
        private const val TAG = "KeyfoldPasskeyRegister"
    }

    /**
     * One thread runs the link check, the cache read and the registration in submission order, so
     * a registration never overlaps the cache read. shutdownNow in onDestroy drops queued tasks
     * and interrupts the running one.
     */
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private var creationParams: PasskeyProvider.CreationParams? = null

    /** Who is speaking for the site — fixed once the requesting app is known. */
    private var clientData: PasskeyPolicy.ClientData = PasskeyPolicy.ClientData.Refused

    /** UI-only display data read from the verified cache; never mint input. */
    private var identities: List<CacheIdentity> = emptyList()

    /** Read once the device prompt has succeeded. */
    private var startedIdentity: PendingIdentityStore.Identity? = null

    /** Set once the device prompt has succeeded. */
    private var verified = false

    /**
     * This guards double taps and Back. Only a Failure resets it. A Blocked outcome leaves it
     * true, so Back stays ignored and the refusal's OK button is the way out.
     */
    private var inFlight = false

    private var callingPackage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credential_save)

        // Any exception while reading the intent is treated as a missing request.
        val createRequest = runCatching { PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent) }.getOrNull()
        if (createRequest == null) {
            Log.w(TAG, "No create request")
            finishWithError()
            return
        }
        val publicKeyRequest = createRequest.callingRequest as? CreatePublicKeyCredentialRequest
        if (publicKeyRequest == null) {
            Log.w(TAG, "Unsupported create request type")
            finishWithError()
            return
        }

        val params = PasskeyProvider.parseCreationOptions(publicKeyRequest.requestJson)
        if (params == null) {
            Log.w(TAG, "Malformed creation options")
            finishWithError()
            return
        }
        // A request whose options lack ES256 ends here, before any caller check.
        if (!params.supportsES256) {
            Log.w(TAG, "RP does not accept ES256 — passkey not supported")
            finishWithError()
            return
        }

        // This must be set before the own-account check below, which compares the RP ID with it.
        callingPackage = createRequest.callingAppInfo.packageName
        // A canonical RP ID that is not the caller's own account is required
        // before the caller is asked to vouch for the site.
        if (!PasskeyPolicy.isCanonicalRpId(params.rpId) ||
            PasskeyPolicy.isOwnAccount(params.rpId, callingPackage)) {
            Log.w(TAG, "Relying party refused")
            finishWithError()
            return
        }

        val caller = PasskeyCaller(this, createRequest.callingAppInfo)
        clientData = caller.clientData(params.rpId, publicKeyRequest.clientDataHash)
        if (clientData == PasskeyPolicy.ClientData.Refused) {
            Log.w(TAG, "Caller may not speak for this site")
            finishWithError()
            return
        }

        creationParams = params
        bindUi(params)
        // Create stays disabled until the device prompt and the cache read
        // have both completed.
        setConfirmEnabled(false)
        // Without a screen lock the sheet shows a refusal. Confirm stays disabled and no
        // background check is started.
        if (!DevicePrompt.available(this)) {
            showRefusal(getString(R.string.autofill_passkey_no_screen_lock))
            return
        }

        // Whether the caller may use this RP ID is decided off the UI thread.
        findViewById<View>(R.id.save_progress).visibility = View.VISIBLE
        backgroundExecutor.execute {
            val permitted = caller.mayUse(this, params.rpId, true)
            runOnUiThread {
                // The activity may have been closed while the check ran. Touching its views then
                // would be pointless.
                if (isFinishing || isDestroyed) {
                    return@runOnUiThread
                }
                findViewById<View>(R.id.save_progress).visibility = View.GONE
                if (!permitted) {
                    showRefusal(getString(R.string.autofill_passkey_app_not_linked))
                    return@runOnUiThread
                }
                verify(params)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        backgroundExecutor.shutdownNow()
    }

    private fun bindUi(params: PasskeyProvider.CreationParams) {
        findViewById<TextView>(R.id.save_title).text =
            getString(R.string.autofill_passkey_create_title)
        findViewById<TextView>(R.id.save_subtitle).text =
            getString(
                R.string.autofill_passkey_create_subtitle,
                params.rpName.ifEmpty { params.rpId },
            )
        findViewById<TextView>(R.id.save_username).text = params.userName
        findViewById<View>(R.id.save_password_hidden).visibility = View.GONE
        val confirm = findViewById<Button>(R.id.save_confirm)
        confirm.text = getString(R.string.autofill_passkey_create_confirm)
        confirm.setOnClickListener { performRegister() }
        findViewById<Button>(R.id.save_cancel).setOnClickListener {
            finishWith(CreateCredentialCancellationException("Cancelled"))
        }
    }

    /** Reads and verifies the local cache only after device presence is proven. */
    private fun loadCacheData() {
        backgroundExecutor.execute {
            var marker: AntiPhishingMarker? = null
            var loadedIdentities: List<CacheIdentity> = emptyList()
            // A null key means no marker and an empty identity list, the same as a cache that
            // fails to read.
            val masterKeyBytes = SecureMasterKeyStore.read(this)
            if (masterKeyBytes != null) {
                try {
                    val cache = VaultCacheReader.readAndValidateCache(this, masterKeyBytes)
                    // This sheet needs only the marker and identities. Scrub
                    // the decrypted entry material (login password + passkey
                    // private key) that reading the cache materialised.
                    cache.entries.forEach { entry ->
                        CryptoHelper.zeroMemory(entry.passwordBytes)
                        CryptoHelper.zeroMemory(entry.privateKeyBytes)
                    }
                    marker = cache.antiPhishingMarker
                    loadedIdentities = cache.identities
                } catch (_: Exception) {
                    // No usable cache: no marker and no identity picker.
                } finally {
                    // This zeroes the key whether the cache read succeeded, threw or returned
                    // early.
                    CryptoHelper.zeroMemory(masterKeyBytes)
                }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) {
                    return@runOnUiThread
                }
                val content = findViewById<View>(android.R.id.content)
                AntiPhishingHeaderBinder.bind(this, content, marker)
                identities = loadedIdentities
                populateIdentitySpinner()
                // Confirm is enabled only here, and this runs only after verify set verified, even
                // when no cache could be read. In that case registration re-reads the master key
                // and blocks if it is absent.
                setConfirmEnabled(true)
            }
        }
    }

    /** Shown only when there is an actual choice to make. */
    private fun populateIdentitySpinner() {
        val row = findViewById<View>(R.id.save_identity_row)
        val spinner = findViewById<Spinner>(R.id.save_identity_spinner)
        // With zero or one identity there is no choice to show. With one, selectedIdentityId still
        // passes the spinner's position to selectIdentityId.
        if (identities.size <= 1) {
            row.visibility = View.GONE
            return
        }
        row.visibility = View.VISIBLE
        val labels = identities.map { identity ->
            identity.label.ifEmpty { identity.id }
        }
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, labels,
        )
    }

    /**
     * Runs the registration on the background executor once the device
     * prompt has succeeded, locking the controls while it is in flight.
     */
    private fun performRegister() {
        // verified is checked again in case the confirm button's enabled state were ever out of
        // step.
        if (inFlight || !verified) {
            return
        }
        inFlight = true
        findViewById<View>(R.id.save_status).visibility = View.GONE
        val progress = findViewById<View>(R.id.save_progress)
        val confirm = findViewById<Button>(R.id.save_confirm)
        val cancel = findViewById<Button>(R.id.save_cancel)
        progress.visibility = View.VISIBLE
        confirm.isEnabled = false
        cancel.isEnabled = false
        // The spinner is read here on the UI thread, because the executor task must not touch
        // views.
        val identityId = selectedIdentityId()
        backgroundExecutor.execute {
            val outcome = registerBlocking(identityId)
            runOnUiThread {
                when (outcome) {
                    is RegisterOutcome.Success -> {
                        Toast.makeText(
                            this,
                            getString(R.string.autofill_passkey_create_success),
                            Toast.LENGTH_LONG,
                        ).show()
                        // The response reaches the caller only on Written. Every other queue
                        // outcome keeps the minted key out of the result.
                        deliverAndFinish(outcome.registrationResponseJson)
                    }
                    is RegisterOutcome.Failure -> {
                        showStatus(outcome.message)
                        progress.visibility = View.GONE
                        // Failure restores the controls so Create can be tried again. Blocked
                        // instead goes through showRefusal and hides Create.
                        confirm.isEnabled = true
                        cancel.isEnabled = true
                        inFlight = false
                    }
                    is RegisterOutcome.Blocked -> showRefusal(outcome.message)
                }
            }
        }
    }

    /**
     * Mints the passkey and queues it as a pending record; the master key
     * bytes are zeroed on every path once read.
     */
    private fun registerBlocking(identityId: String?): RegisterOutcome {
        val params = creationParams
            ?: return RegisterOutcome.Failure(getString(R.string.autofill_passkey_create_failed))
        // The integrity check runs before any key material is read, so a blocked device never
        // loads the master key.
        if (DeviceIntegrityCheck.isCompromised()) {
            return RegisterOutcome.Blocked(
                getString(R.string.autofill_passkey_state_modified),
            )
        }

        // startedIdentity is captured when the device prompt succeeds. stillBound compares it with
        // a fresh read, so a sign-out or identity change between the prompt and the tap blocks the
        // write.
        val started = startedIdentity
            ?: return RegisterOutcome.Blocked(getString(R.string.autofill_save_signin_required))
        val current = PendingAutofillWrites.stillBound(
            started,
            PendingIdentityStore(noBackupFilesDir).readIdentity(),
        )
            ?: return RegisterOutcome.Blocked(getString(R.string.autofill_save_signin_required))
        // This is read only after the identity check passes. From here every return, including the
        // mint failure inside the nested try, passes through the finally that zeroes it.
        val masterKeyBytes = SecureMasterKeyStore.read(this)
            ?: return RegisterOutcome.Blocked(getString(R.string.autofill_save_no_master_key))
        try {
            val minted = try {
                PasskeyProvider.mintPasskey(params, clientData)
            } catch (_: Exception) {
                // The exception itself is not logged.
                Log.w(TAG, "Mint failed")
                return RegisterOutcome.Failure(getString(R.string.autofill_passkey_create_failed))
            }
            // The queue lives in the no-backup directory.
            val pendingId = UUID.randomUUID().toString()
            val queue = PendingWriteStore.forNoBackupDir(noBackupFilesDir)
            return when (
                val outcome = PendingAutofillWrites.appendPasskey(
                    queue,
                    current,
                    masterKeyBytes,
                    PendingAutofillWrites.PasskeyFields(
                        label = PasskeyPolicy.displayField(params.rpName.ifEmpty { params.rpId }),
                        rpId = params.rpId,
                        rpName = params.rpName,
                        userName = params.userName,
                        userHandle = params.userId,
                        credentialId = minted.credentialIdB64Url,
                        privateKey = minted.privateKeyB64,
                        publicKey = minted.publicKeyB64,
                        identityId = identityId,
                    ),
                    clientEntryId = pendingId,
                    nowMillis = System.currentTimeMillis(),
                )
            ) {
                is PendingAutofillWrites.Outcome.Written -> {
                    // The association is recorded only after the pending record is written. It is
                    // keyed by the same pendingId used as the entry id.
                    AssociationStore.add(this, callingPackage, pendingId, "user")
                    RegisterOutcome.Success(minted.registrationResponseJson)
                }
                PendingAutofillWrites.Outcome.QueueFull ->
                    RegisterOutcome.Blocked(
                        getString(R.string.autofill_passkey_queue_full),
                    )
                PendingAutofillWrites.Outcome.NotBound ->
                    RegisterOutcome.Blocked(
                        getString(R.string.autofill_save_signin_required),
                    )
                is PendingAutofillWrites.Outcome.Failed -> {
                    Log.w(TAG, "Queue write failed")
                    RegisterOutcome.Failure(
                        getString(R.string.autofill_passkey_create_failed),
                    )
                }
            }
        } finally {
            CryptoHelper.zeroMemory(masterKeyBytes)
        }
    }

    /**
     * null here becomes targetIdentityId when no identities were loaded from the cache.
     */
    private fun selectedIdentityId(): String? {
        if (identities.isEmpty()) {
            return null
        }
        val spinner = findViewById<Spinner>(R.id.save_identity_spinner)
        return CachePlaintext.selectIdentityId(identities, spinner.selectedItemPosition)
    }

    private fun deliverAndFinish(registrationResponseJson: String) {
        val response = CreatePublicKeyCredentialResponse(registrationResponseJson)
        val resultData = Intent()
        PendingIntentHandler.setCreateCredentialResponse(resultData, response)
        setResult(RESULT_OK, resultData)
        finish()
    }

    private fun finishWithError() {
        finishWith(CreateCredentialUnknownException("KEYFOLD could not create the passkey"))
    }

    private fun finishWith(error: CreateCredentialException) {
        val resultData = Intent()
        // If attaching the error throws, the sheet still finishes, with an empty result intent.
        runCatching { PendingIntentHandler.setCreateCredentialException(resultData, error) }
        // RESULT_OK is set for errors too. The error travels inside the intent, not in the result
        // code.
        setResult(RESULT_OK, resultData)
        finish()
    }

    private fun setConfirmEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.save_confirm).isEnabled = enabled
    }

    /**
     * Shows a refusal: the confirm button goes away, the message is shown,
     * and the cancel button becomes an OK that ends the sheet with an error.
     */
    private fun showRefusal(message: String) {
        findViewById<View>(R.id.save_progress).visibility = View.GONE
        findViewById<Button>(R.id.save_confirm).visibility = View.GONE
        showStatus(message)

        val cancel = findViewById<Button>(R.id.save_cancel)
        cancel.text = getString(R.string.autofill_ok)
        cancel.isEnabled = true
        cancel.setOnClickListener { finishWithError() }
    }

    private fun showStatus(message: String) {
        findViewById<TextView>(R.id.save_status).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    private fun verify(params: PasskeyProvider.CreationParams) {
        // For example, rpId "example.com" with userName "alice" gives "example.com, alice". An
        // empty userName gives just "example.com".
        val detail = if (params.userName.isEmpty()) params.rpId else "${params.rpId}, ${params.userName}"
        DevicePrompt.show(
            this,
            detail,
            getString(R.string.autofill_passkey_auth_create),
        ) { verifiedById ->
            if (!verifiedById) {
                // A failed or dismissed prompt ends the sheet with the same kind of error as
                // Cancel.
                finishWith(CreateCredentialCancellationException("Not verified"))
                return@show
            }
            verified = true
            // This is the baseline that registerBlocking later checks with stillBound.
            startedIdentity = PendingIdentityStore(noBackupFilesDir).readIdentity()
            loadCacheData()
        }
    }

    /**
     * onBackPressed is deprecated on newer platform levels but is still called here.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back is ignored while a registration is in flight.
        if (inFlight) {
            return
        }
        super.onBackPressed()
    }

    private sealed class RegisterOutcome {
        class Success(val registrationResponseJson: String) : RegisterOutcome()

        data class Failure(val message: String) : RegisterOutcome()

        data class Blocked(val message: String) : RegisterOutcome()
    }
}
