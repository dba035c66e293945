/*
 * Stores one level from a fixed set of four, tagged with the CallingSession generation that was
 * active when it was written. The level reads back only while that same generation is still
 * active. Every method locks the CallingSession object, so writes, reads and clears cannot
 * interleave with each other or with other code that locks it.
 */
package app.call

import android.content.Context

object LockedCallsStore {
  private const val PREFS_NAME = "dorbeza_locked_calls_level"
  private const val KEY_LEVEL = "level"
  private const val KEY_GENERATION = "generation"

  private val VALID_LEVELS = setOf("full", "visual_only", "placeholder", "off")

  fun setLevel(context: Context, level: String): String {
    if (level !in VALID_LEVELS) return "invalid"
    // Atomic read-check-write under the CallingSession monitor.
    synchronized(CallingSession) {
      // If no session is active, nothing is written.
      val generation = CallingSession.getActiveGeneration(context) ?: return "no_session"
      val ok = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_LEVEL, level)
        .putString(KEY_GENERATION, generation)
        .commit()
      // commit writes synchronously, and its false result is reported as "failed".
      return if (ok) "stored" else "failed"
    }
  }

  fun getLevel(context: Context): String? {
    synchronized(CallingSession) {
      val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      val generation = prefs.getString(KEY_GENERATION, null) ?: return null
      // A level from an older generation reads as null but stays stored until clear is called or
      // the level is overwritten.
      if (!CallingSession.isActiveGeneration(context, generation)) return null
      return prefs.getString(KEY_LEVEL, null)?.takeIf { it in VALID_LEVELS }
    }
  }

  fun clear(context: Context) {
    synchronized(CallingSession) {
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
    }
  }
}
