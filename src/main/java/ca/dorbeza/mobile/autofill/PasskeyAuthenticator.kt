/*
 * Hands a WebAuthn request JSON to Credential Manager and settles the Expo promise from the
 * callback. Both register and assert follow the same path: build a CredentialManager for the
 * activity, start the async call, then map the result or exception onto a single resolve or
 * reject. Callbacks run on the delivering thread through the direct executor, so the promise is
 * settled there without a hop to another thread.
 */
package ca.dorbeza.mobile.autofill

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException

import android.app.Activity

import expo.modules.kotlin.Promise

import java.util.concurrent.Executor

/**
 * Runs passkey creation and sign-in through the Android Credential Manager and resolves the
 * promise with the response JSON, or rejects it with an `ERR_PASSKEY_*` code.
 */
internal object PasskeyAuthenticator {
  // Runs callbacks directly on the thread that delivers them.
  private val directExecutor = Executor { it.run() }

  /** Shows the passkey creation sheet for [requestJson]. */
  fun register(
          activity: Activity,
          requestJson: String,
          promise: Promise,
  ) {
    // The activity is the context that launches the system sheet; the null argument means the call
    // takes no CancellationSignal.
    CredentialManager.create(activity)
            .createCredentialAsync(
                    activity,
                    CreatePublicKeyCredentialRequest(requestJson),
                    null,
                    directExecutor,
                    object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                      // Each branch of onResult and onError ends in exactly one resolve or reject.
                      override fun onResult(result: CreateCredentialResponse) {
                        // The callback receives the base CreateCredentialResponse type; only the
                        // public-key subclass is accepted, and any other type is rejected as
                        // ERR_PASSKEY_FAILED with no cause.
                        val created = result as? CreatePublicKeyCredentialResponse
                        if (created == null) {
                          promise.reject("ERR_PASSKEY_FAILED", "Unexpected create response from Credential Manager", null)
                          return
                        }
                        // The registration JSON is passed through unchanged for the relying
                        // party's server to verify.
                        promise.resolve(created.registrationResponseJson)
                      }
                      override fun onError(e: CreateCredentialException) {
                        // Cancellation maps to its own code, and the two provider-setup failures
                        // share ERR_PASSKEY_NO_PROVIDER; every other subtype falls to
                        // ERR_PASSKEY_FAILED.
                        val code = when {
                          e is CreateCredentialCancellationException -> "ERR_PASSKEY_CANCELLED"
                          e is CreateCredentialNoCreateOptionException ||
                                  e is CreateCredentialProviderConfigurationException -> "ERR_PASSKEY_NO_PROVIDER"
                          else -> "ERR_PASSKEY_FAILED"
                        }
                        // The exception message is used when present, with a fixed fallback, and
                        // the exception is kept as the cause.
                        promise.reject(code, e.message ?: "Passkey creation failed", e)
                      }
                    }
            )
  }

  /** Shows the passkey sign-in sheet for [requestJson]. */
  fun assert(
          activity: Activity,
          requestJson: String,
          promise: Promise,
  ) {
    // Same setup as register, with the request wrapped as the single option of a
    // GetCredentialRequest, so only public-key credentials are requested.
    CredentialManager.create(activity)
            .getCredentialAsync(
                    activity,
                    GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))),
                    null,
                    directExecutor,
                    object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                      override fun onResult(result: GetCredentialResponse) {
                        // With only a public-key option requested another credential type is not
                        // expected, but it is rejected rather than cast.
                        val credential = result.credential as? PublicKeyCredential
                        if (credential == null) {
                          promise.reject("ERR_PASSKEY_FAILED", "Unexpected credential type from Credential Manager", null)
                          return
                        }
                        // The assertion JSON is passed through unchanged for the server to verify.
                        promise.resolve(credential.authenticationResponseJson)
                      }
                      override fun onError(e: GetCredentialException) {
                        // Unlike register, a missing credential gets its own code, so the caller
                        // can tell an empty result from a failure.
                        val code = when (e) {
                          is GetCredentialCancellationException -> "ERR_PASSKEY_CANCELLED"
                          is NoCredentialException -> "ERR_PASSKEY_NO_CREDENTIAL"
                          else -> "ERR_PASSKEY_FAILED"
                        }
                        promise.reject(code, e.message ?: "Passkey sign-in failed", e)
                      }
                    }
            )
  }
}
