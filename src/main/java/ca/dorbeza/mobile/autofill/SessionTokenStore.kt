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

    /**
     * Removes all three token fields together, so no expiry outlives its tokens.
     */
    fun delete(context: Context) {
        val prefs = EncryptedPrefs.create(context, PREFS_NAME)
        prefs.remove(ACCESS_KEY)
        prefs.remove(REFRESH_KEY)
        prefs.remove(EXPIRES_AT_KEY)
    }
}
