/*
 * Sends authenticated HTTP calls to a vault service for the autofill flow: it looks up the
 * signed-in user's first identity and posts an already encrypted vault entry. Each public call
 * first reads the stored session tokens and returns Unauthorized if there are none. It then builds
 * the URL and hands off to one shared request helper, which turns I/O errors into a network
 * outcome instead of throwing. Only the save path handles a 401 by refreshing the tokens, storing
 * them and retrying once. Every call reports its outcome through sealed results, not exceptions.
 */
package ca.dorbeza.mobile.autofill

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Thin client for the autofill save/source calls.
 *
 * Session-token bearer + `X-DorbeZa-Source: autofill-extension`
 * header.
 */
object AutofillApiClient {

    private const val DEFAULT_API_BASE_URL = "https://api.vault-service.example"
    private const val TAG = "WiggAutofillApi"
    /**
     * Used for both the connect timeout and the read timeout, so a request can wait 15 seconds to
     * connect and 15 seconds for each blocking read.
     */
    private const val DEFAULT_TIMEOUT_MS = 15_000

    /**
     * Save outcome: Success carries the server's entry id; Unauthorized means either no stored
     * session or a rejected refresh.
     */
    sealed class Result {
        data class Success(val entryId: String) : Result()
        data class Failure(val message: String) : Result()
        object Unauthorized : Result()
    }

    /**
     * Identity lookup outcome; the Success label is always the fixed text "Default", not a value
     * from the server.
     */
    sealed class IdentityResult {
        data class Success(val identityId: String, val label: String) : IdentityResult()
        data class Failure(val message: String) : IdentityResult()
        object Unauthorized : IdentityResult()
    }

    /**
     * GET /api/v1/identities then resolve the user's default
     * identity (first entry).
     */
    fun fetchDefaultIdentity(
        context: Context,
        apiBaseUrl: String = DEFAULT_API_BASE_URL,
    ): IdentityResult {
        // With no stored tokens, no request is sent at all.
        val tokens = SessionTokenStore.read(context)
            ?: return IdentityResult.Unauthorized
        // The URL constructor throws for an unusable base URL; that becomes a Failure instead of
        // propagating.
        val endpoint = try {
            URL("$apiBaseUrl/api/v1/identities")
        } catch (e: Exception) {
            return IdentityResult.Failure("Invalid API URL")
        }

        // Network covers both a failure to open or write and a failure to read the response.
        val response = when (val outcome = httpRequest(
            url = endpoint,
            method = "GET",
            body = null,
            headers = mapOf(
                "Authorization" to "Bearer ${tokens.accessToken}",
                "X-DorbeZa-Source" to "autofill-extension",
            ),
        )) {
            is HttpOutcome.Network -> return IdentityResult.Failure("Network unavailable")
            is HttpOutcome.Response -> outcome
        }

        // Unlike the save path, a 401 here is returned as is, with no refresh attempt.
        if (response.code == 401) return IdentityResult.Unauthorized
        if (response.code !in 200..299) {
            return IdentityResult.Failure("Identity fetch failed (HTTP ${response.code})")
        }

        // Expects a shape like {"data":[{"id":"a"},{"id":"b"}]}; only index 0 is used, so "a" wins
        // here. A body that is not JSON throws and ends in the catch.
        return try {
            val envelope = JSONObject(response.body)
            val data = envelope.optJSONArray("data")
            if (data == null || data.length() == 0) {
                IdentityResult.Failure("No identities yet. Create one in VAULTLY first.")
            } else {
                val first = data.getJSONObject(0)
                // Because the default is "", a missing id and an empty id fail the same way.
                val id = first.optString("id", "")
                if (id.isEmpty()) IdentityResult.Failure("Identity response malformed")
                else IdentityResult.Success(id, "Default")
            }
        } catch (e: Exception) {
            IdentityResult.Failure("Identity response malformed")
        }
    }

    /** POST /api/v1/vault/entries with the encrypted body. */
    fun saveVaultEntry(
        context: Context,
        identityId: String,
        entryType: String,
        payload: VaultEntryEncryptor.EncryptedPayload,
        apiBaseUrl: String = DEFAULT_API_BASE_URL,
    ): Result {
        val tokens = SessionTokenStore.read(context)
            ?: return Result.Unauthorized
        val endpoint = try {
            URL("$apiBaseUrl/api/v1/vault/entries")
        } catch (e: Exception) {
            return Result.Failure("Invalid API URL")
        }
        // The body is built once and sent unchanged on the retry.
        val body = payload.toRequestJson(identityId, entryType)

        val headers = mapOf(
            "Authorization" to "Bearer ${tokens.accessToken}",
            "Content-Type" to "application/json",
            "X-DorbeZa-Source" to "autofill-extension",
        )

        // One bounded refresh-and-retry on 401.
        val response = when (val outcome = httpRequest(endpoint, "POST", body, headers)) {
            is HttpOutcome.Network -> return Result.Failure("Network unavailable. Please try again.")
            is HttpOutcome.Response -> outcome
        }

        // The retry is never refreshed again: a second 401 goes through parseSaveResponse and
        // becomes "Save failed (HTTP 401)".
        if (response.code == 401) {
            return when (val refresh = refreshAccessToken(context, tokens.refreshToken, apiBaseUrl)) {
                is RefreshResult.Refreshed -> {
                    // Copies the first headers and replaces only Authorization, so Content-Type
                    // and the source header stay the same.
                    val retryHeaders = headers.toMutableMap().apply {
                        put("Authorization", "Bearer ${refresh.newAccessToken}")
                    }
                    val retry = when (val retryOutcome = httpRequest(endpoint, "POST", body, retryHeaders)) {
                        is HttpOutcome.Network -> return Result.Failure("Network unavailable on retry. Please try again.")
                        is HttpOutcome.Response -> retryOutcome
                    }
                    parseSaveResponse(retry)
                }
                // A rejected refresh (401 or 403) surfaces as Unauthorized so the caller can ask
                // the user to sign in again.
                RefreshResult.Unauthorized -> Result.Unauthorized
                is RefreshResult.Failure -> Result.Failure(refresh.message)
            }
        }

        return parseSaveResponse(response)
    }

    /**
     * Any non-2xx code, including a 401 from the retry, becomes a Failure with the code in the
     * message.
     */
    private fun parseSaveResponse(response: HttpOutcome.Response): Result {
        if (response.code !in 200..299) {
            return Result.Failure("Save failed (HTTP ${response.code})")
        }
        return try {
            val envelope = JSONObject(response.body)
            // Accepts either {"data":{"id":...}} or a bare {"id":...}; when "data" is absent, the
            // top-level object is read.
            val data = envelope.optJSONObject("data") ?: envelope
            val entryId = data.optString("id", "")
            if (entryId.isEmpty()) Result.Failure("Save response missing entry id")
            else Result.Success(entryId)
        } catch (e: Exception) {
            Result.Failure("Save response malformed")
        }
    }

    // ---------------------------------------------------------------------
    // Refresh
    // ---------------------------------------------------------------------

    private sealed class RefreshResult {
        data class Refreshed(val newAccessToken: String) : RefreshResult()
        object Unauthorized : RefreshResult()
        data class Failure(val message: String) : RefreshResult()
    }

    /**
     * Trades the refresh token for a new session token and saves it. The refresh token goes in the
     * bearer header and the body is an empty JSON object.
     */
    private fun refreshAccessToken(
        context: Context,
        refreshToken: String,
        apiBaseUrl: String,
    ): RefreshResult {
        val endpoint = try {
            URL("$apiBaseUrl/api/v1/auth/refresh")
        } catch (e: Exception) {
            return RefreshResult.Failure("Invalid API URL")
        }
        val response = when (val outcome = httpRequest(
            url = endpoint,
            method = "POST",
            body = "{}",
            headers = mapOf(
                "Authorization" to "Bearer $refreshToken",
                "x-bff-request" to "true",
                "Content-Type" to "application/json",
            ),
        )) {
            is HttpOutcome.Network -> return RefreshResult.Failure("Network unavailable")
            is HttpOutcome.Response -> outcome
        }
        // Both codes are taken to mean the refresh token is no longer accepted.
        if (response.code == 401 || response.code == 403) return RefreshResult.Unauthorized
        if (response.code !in 200..299) {
            return RefreshResult.Failure("Refresh failed (HTTP ${response.code})")
        }
        return try {
            val envelope = JSONObject(response.body)
            // Needs success=true and a data object; a 200 with success=false is a Failure, not
            // Unauthorized.
            val success = envelope.optBoolean("success", false)
            val data = envelope.optJSONObject("data")
            if (!success || data == null) {
                return RefreshResult.Failure("Refresh response shape unexpected")
            }
            val newSession = data.optString("sessionToken", "")
            val newRefresh = data.optString("refreshToken", "")
            if (newSession.isEmpty()) {
                return RefreshResult.Failure("Refresh returned no session token")
            }
            // The store is read again only to keep the earlier expiry, because the response gives
            // no new one; if nothing was stored, 0 is written.
            val existing = SessionTokenStore.read(context)
            SessionTokenStore.store(
                context = context,
                accessToken = newSession,
                refreshToken = if (newRefresh.isNotEmpty()) newRefresh else refreshToken,
                expiresAtMs = existing?.expiresAtMs ?: 0L,
            )
            RefreshResult.Refreshed(newSession)
        } catch (e: Exception) {
            RefreshResult.Failure("Refresh response malformed")
        }
    }

    // ---------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------

    private sealed class HttpOutcome {
        /**
         * The body holds the text of the input or error stream, or "" when that stream is null.
         */
        data class Response(val code: Int, val body: String) : HttpOutcome()
        object Network : HttpOutcome()
    }

    private fun httpRequest(
        url: URL,
        method: String,
        body: String?,
        headers: Map<String, String>,
    ): HttpOutcome {
        // Opening and writing share one try, so an error while sending the body also yields
        // Network.
        val connection: HttpURLConnection = try {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = DEFAULT_TIMEOUT_MS
                readTimeout = DEFAULT_TIMEOUT_MS
                // Redirects are not followed, so a 3xx comes back as a Response with that code;
                // callers treat it as a failure because it is outside 200..299.
                instanceFollowRedirects = false
                for ((name, value) in headers) {
                    setRequestProperty(name, value)
                }
                if (body != null) {
                    // doOutput must be set before outputStream is requested; use closes the stream
                    // before responseCode is read.
                    doOutput = true
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
        } catch (e: IOException) {
            Log.d(TAG, "open/write failed: ${e.message}")
            return HttpOutcome.Network
        }

        return try {
            // Blocks until the status line arrives and can throw IOException, which is caught
            // below.
            val code = connection.responseCode
            // For non-2xx codes, inputStream throws, so errorStream is read instead; it may be
            // null when there is no body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() }
            } ?: ""
            HttpOutcome.Response(code, text)
        } catch (e: IOException) {
            Log.d(TAG, "read failed: ${e.message}")
            HttpOutcome.Network
        } finally {
            // Runs after both success and read failure; an error here is swallowed so it cannot
            // replace the returned outcome.
            try {
                connection.disconnect()
            } catch (e: Exception) {
                // disconnect is best-effort
            }
        }
    }
}
