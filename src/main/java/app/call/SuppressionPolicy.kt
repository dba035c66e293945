/*
 * Interprets the suppression JSON stored by PushStore without keeping any state: each function
 * parses the string again and falls back to a fixed default when it is null or fails to parse.
 * isQuietHoursNow checks, in order, an active snooze, do-not-disturb, and then an enabled
 * quiet-hours window limited to chosen weekdays. The other two functions read the display level
 * and a per-wake-type sound switch.
 */
package app.call

import org.json.JSONObject
import java.util.Calendar

/**
 * Evaluates the suppression_prefs JSON: whether the given time falls inside a
 * snooze, do-not-disturb or quiet-hours window, the display level, and whether
 * sound is enabled for a wake type.
 */
object SuppressionPolicy {

    fun isQuietHoursNow(json: String?, now: Calendar): Boolean {
        if (json == null) return false
        return try {
            val obj = JSONObject(json)

            // Kept as a Double to compare with optDouble's result. A snoozeUntil equal to the
            // current millisecond no longer counts as snoozed.
            val nowMs = now.timeInMillis.toDouble()

            // snoozeUntil
            val snoozeUntil = obj.optDouble("snoozeUntil", Double.NaN)
            if (!snoozeUntil.isNaN() && snoozeUntil > nowMs) return true

            // doNotDisturb
            if (obj.optBoolean("doNotDisturb", false)) return true

            // quietHoursEnabled — must be true for the window check to apply
            if (!obj.optBoolean("quietHoursEnabled", false)) return false

            // quietHoursDays — [0..6], Sunday = 0. Default: all days active.
            val dayOfJsWeek = now.get(Calendar.DAY_OF_WEEK) - 1  // Calendar.SUNDAY = 1 → 0
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0..6. A
            // non-integer entry reads as 0, which is Sunday, and an empty array matches no day, so
            // quiet hours never apply.
            val quietHoursDaysArr = obj.optJSONArray("quietHoursDays")
            val quietDays: MutableList<Int> = if (quietHoursDaysArr != null) {
                (0 until quietHoursDaysArr.length()).map { quietHoursDaysArr.optInt(it) }.toMutableList()
            } else {
                mutableListOf(0, 1, 2, 3, 4, 5, 6)
            }
            if (dayOfJsWeek !in quietDays) return false

            // Time window — "HH:MM" strings
            val start = obj.optString("quietHoursStart", "22:00")
            val end = obj.optString("quietHoursEnd", "08:00")

            fun toMinutes(t: String): Int? {
                val parts = t.split(":")
                if (parts.size != 2) return null
                val h = parts[0].toIntOrNull() ?: return null
                val m = parts[1].toIntOrNull() ?: return null
                if (h !in 0..23 || m !in 0..59) return null
                return h * 60 + m
            }

            // A malformed or out-of-range time such as "24:00" or "8" makes the whole check false
            // instead of using the defaults.
            val startMin = toMinutes(start) ?: return false
            val endMin = toMinutes(end) ?: return false
            val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

            // With the defaults, start is 1320 and end is 480, so the overnight branch is taken:
            // at 23:30 (1410) or 07:59 (479) it is true, and at 08:00 (480) it is false. Equal
            // start and end fall into the same-day branch with an empty range, so they never
            // match.
            if (startMin > endMin) {
                // Overnight window (e.g. 22:00 → 08:00)
                nowMin >= startMin || nowMin < endMin
            } else {
                // Same-day window (e.g. 13:00 → 15:00)
                nowMin in startMin until endMin
            }
        } catch (_: Exception) {
            false
        }
    }

    fun getDisplayLevel(json: String?): String {
        if (json == null) return "nothing"
        return try {
            val obj = JSONObject(json)
            obj.optString("displayLevel", "nothing")
        } catch (_: Exception) {
            "nothing"
        }
    }

    fun isSoundEnabled(json: String?, wakeType: String): Boolean {
        // Null JSON, a parse error, a missing flag or an unrecognized wake type all leave sound
        // on; call and voicemail wakes share the callsSound flag.
        if (json == null) return true
        return try {
            val obj = JSONObject(json)
            when (wakeType) {
                "sms_wake" -> obj.optBoolean("smsSound", true)
                "call_notification_wake", "voicemail_wake" -> obj.optBoolean("callsSound", true)
                "achievement_wake" -> obj.optBoolean("achievementsSound", true)
                else -> true
            }
        } catch (_: Exception) {
            true
        }
    }
}
