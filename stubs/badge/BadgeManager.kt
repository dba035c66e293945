/*
 * Stand-in for the launcher badge library: the number a launcher shows on the app icon. It keeps
 * the count as the launcher would show it (0: no badge).
 */
package badge

import android.content.Context

object BadgeManager {
    /** The count the launcher shows on the app icon; 0 when the badge is cleared. */
    @Volatile
    var count = 0
        private set

    fun setCount(context: Context, count: Int) {
        this.count = count
    }

    fun clear(context: Context) {
        count = 0
    }
}
