package ca.dorbeza.mobile.autofill

import android.content.Context
import android.content.SharedPreferences

/**
 * Autofill configuration toggles.
 *
 * Stored as plaintext prefs (the flags themselves don't need secrecy — they
 * only control UI behaviour).
 */
object AutofillConfig {

    private const val PREFS_NAME = "dorbeza_autofill_config"
    private const val KEY_REQUIRE_AUTH = "require_auth"
    /**
     * An absent key means no device auth is required.
     */
    private const val DEFAULT_REQUIRE_AUTH = false

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** True if autofill should require device auth; defaults to false. */
    fun isRequireAuth(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REQUIRE_AUTH, DEFAULT_REQUIRE_AUTH)

    fun setRequireAuth(context: Context, enabled: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read in this process sees the new value immediately.
        prefs(context).edit().putBoolean(KEY_REQUIRE_AUTH, enabled).apply()
    }
}
