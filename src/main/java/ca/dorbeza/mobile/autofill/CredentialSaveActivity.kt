/*
 * Adapts the shared save-password flow to androidx.credentials create requests. readSubmitted
 * turns the provider's CreatePasswordRequest into a SaveFlow.Submitted, and the finish hooks
 * report the outcome on the result intent as a create response or exception.
 */
package ca.dorbeza.mobile.autofill

import android.content.Intent
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.provider.PendingIntentHandler
import ca.dorbeza.mobile.R

class CredentialSaveActivity : SavePasswordActivity() {
    override fun readSubmitted(): SaveFlow.Submitted? {
        // A missing or unreadable request gives null, and so does a request that is not a password
        // request.
        val request = runCatching { PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent) }.getOrNull()
            ?: return null
        val password = request.callingRequest as? CreatePasswordRequest ?: return null
        // The request id serves as the username, and no filled entries or kept record are passed.
        return SaveFlow.Submitted(
            username = password.id,
            password = password.password,
            host = SaveFlow.callerHost(this, request.callingAppInfo),
            appPackage = request.callingAppInfo.packageName,
            filledEntryIds = emptyList(),
            keptRecordId = null,
        )
    }

    override fun finishSaved() {
        val result = Intent()
        PendingIntentHandler.setCreateCredentialResponse(result, CreatePasswordResponse())
        setResult(RESULT_OK, result)
        finish()
    }

    override fun finishDismissed() {
        // A null submitted is reported as an unknown error; otherwise the dismissal counts as a
        // user cancellation.
        finishWith(if (submitted == null) CreateCredentialUnknownException() else CreateCredentialCancellationException())
    }

    private fun finishWith(error: CreateCredentialException) {
        val result = Intent()
        PendingIntentHandler.setCreateCredentialException(result, error)
        // RESULT_OK is set even for errors, because the exception travels inside the result
        // intent.
        setResult(RESULT_OK, result)
        finish()
    }

    override fun dismissLabel(): String = getString(R.string.autofill_save_cancel)
}
