/*
 * Keeps a bounded log of call ends as a JSON array in SharedPreferences, each entry holding a
 * reason and a timestamp, oldest first. recordCallEnd appends an entry and keeps only the newest
 * 16. getCallEnds returns the whole log and removes it, so each entry is delivered once. Every
 * method is @Synchronized on the object, so read-modify-write sequences do not overlap.
 */
package app.call

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object NativeCallEndLog {
  private const val PREFS_NAME = "dorbeza_native_call_ends"
  private const val KEY_ENDS = "ends"
  private const val MAX_ENDS = 16

  @Synchronized
  fun recordCallEnd(
    context: Context,
    reason: String,
    at: Long = System.currentTimeMillis()
  ) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val ends = parseEnds(prefs.getString(KEY_ENDS, null))
    ends.put(JSONObject().put("reason", reason).put("at", at))

    val trimmed = JSONArray()
    // For example, with 17 entries after the put, the loop starts at index 1 and keeps indices 1
    // to 16, dropping the oldest. Entries that are not objects are dropped.
    for (i in (ends.length() - MAX_ENDS).coerceAtLeast(0) until ends.length()) {
      ends.optJSONObject(i)?.let { trimmed.put(it) }
    }
    prefs.edit().putString(KEY_ENDS, trimmed.toString()).commit()
  }

  @Synchronized
  fun getCallEnds(context: Context): List<Map<String, Any>> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val ends = parseEnds(prefs.getString(KEY_ENDS, null))
    // The log is removed before the entries are filtered, so entries skipped below are lost as
    // well.
    prefs.edit().remove(KEY_ENDS).commit()

    return ArrayList<Map<String, Any>>(ends.length()).apply {
      for (i in 0 until ends.length()) {
        val item = ends.optJSONObject(i) ?: continue
        val reason = item.optString("reason", "")
        if (reason.isEmpty() || !item.has("at")) continue
        // at is returned as a Double, so a stored 1000 comes back as 1000.0.
        add(mapOf("reason" to reason, "at" to item.getDouble("at")))
      }
    }
  }

  @Synchronized
  fun clear(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove(KEY_ENDS)
      .commit()
  }

  private fun parseEnds(raw: String?): JSONArray {
    return try {
      // A missing or malformed stored string becomes an empty array, and the next recordCallEnd
      // overwrites it.
      raw?.let(::JSONArray) ?: JSONArray()
    } catch (_: Exception) {
      JSONArray()
    }
  }
}
