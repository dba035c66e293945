/*
 * Persists the autofill access token, refresh token and expiry in one EncryptedPrefs file, opening
 * a fresh handle on each call. The expiry is kept as a decimal string and parsed back on read.
 */
package ca.dorbeza.mobile.autofill

import android.content.Context

/**
 * Encrypted storage for the autofill session tokens.
 */
object SessionTokenStore {

    private const val PREFS_NAME = "dorbeza_autofill_session_tokens"
    private const val ACCESS_KEY = "access_token"
    private const val REFRESH_KEY = "refresh_token"
    private const val EXPIRES_AT_KEY = "expires_at_ms"

    data class Tokens(val accessToken: String, val refreshToken: String, val expiresAtMs: Long)

    /** Null unless both tokens are stored; an unreadable expiry reads as 0. */
    fun read(context: Context): Tokens? {
        val prefs = EncryptedPrefs.create(context, PREFS_NAME)
        val access = prefs.getString(ACCESS_KEY, null) ?: return null
        val refresh = prefs.getString(REFRESH_KEY, null) ?: return null
        /**
         * store writes the expiry as a decimal string, so it is parsed here. For example, "5000"
         * reads as 5000L, while a missing or non-numeric value falls back to 0L.
         */
        return Tokens(access, refresh, prefs.getString(EXPIRES_AT_KEY, null)?.toLongOrNull() ?: 0L)
    }

    fun store(context: Context, accessToken: String, refreshToken: String, expiresAtMs: Long) {
        val prefs = EncryptedPrefs.create(context, PREFS_NAME)
        prefs.putString(ACCESS_KEY, accessToken)
        prefs.putString(REFRESH_KEY, refreshToken)
        prefs.putString(EXPIRES_AT_KEY, expiresAtMs.toString())
    }

    fun delete(context: Context) {
        val prefs = EncryptedPrefs.create(context, PREFS_NAME)
        // Once these keys are gone, read returns null, because it needs both tokens.
        prefs.remove(ACCESS_KEY)
        prefs.remove(REFRESH_KEY)
        prefs.remove(EXPIRES_AT_KEY)
    }
}
