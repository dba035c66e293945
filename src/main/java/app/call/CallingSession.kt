package app.call

import android.content.Context
import java.util.UUID

/**
 * Persists whether the calling session is active, together with a generation id
 * that is re-minted whenever the flag changes. Backed by SharedPreferences so it
 * survives process death; all access is synchronized.
 */
internal object CallingSession {

  private const val PREFS_NAME = "dorbeza_calling_session"
  private const val KEY_ACTIVE = "active"
  private const val KEY_GENERATION = "generation"

  /**
   * The active session's generation, or null when the session is inactive.
   */
  @Synchronized
  fun getActiveGeneration(context: Context): String? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // A missing key and a stored false both mean the session is inactive.
    if (!prefs.contains(KEY_ACTIVE) || !prefs.getBoolean(KEY_ACTIVE, false)) return null
    return prefs.getString(KEY_GENERATION, null)
  }

  /**
   * Whether [generation] is the currently active session generation.
   */
  @Synchronized
  fun isActiveGeneration(context: Context, generation: String): Boolean = getActiveGeneration(context) == generation

  /**
   * Mark the session active/inactive. A new generation is minted when the flag
   * changes or when none is stored yet. Deactivating also expires the parked calls
   * and clears the native call-end log.
   */
  @Synchronized
  fun setActive(
    context: Context,
    active: Boolean
  ) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // This is null when never written, so the first setActive always differs and mints a
    // generation.
    val wasActive = if (prefs.contains(KEY_ACTIVE)) prefs.getBoolean(KEY_ACTIVE, false) else null
    val editor = prefs.edit()
    // Mint a new generation when the flag value changes, or when no generation is recorded yet.
    if (wasActive != active || !prefs.contains(KEY_GENERATION)) {
      editor.putString(KEY_GENERATION, UUID.randomUUID().toString())
    }
    // commit() writes synchronously, so the new state is stored before the cleanup below runs.
    editor.putBoolean(KEY_ACTIVE, active).commit()
    // Cleanup runs on every deactivate, even when the session was already inactive.
    if (!active) {
      LockedCallsStore.clear(context)
      NativeCallEndLog.clear(context)
    }
  }
}
