package ca.dorbeza.mobile.autofill

import java.security.SecureRandom
import java.util.LinkedHashMap

/**
 * A 128-bit save token, held in process memory for a short time and dropped after one use. The
 * submitted login stays here and only this opaque handle is passed along.
 */
object SaveHandoff {
    private class Held(val submitted: SaveFlow.Submitted, val expiresAt: Long)

    /**
     * Two minutes. An older entry is purged on the next put or take.
     */
    private const val LIFETIME_MS = 120_000L
    private val random = SecureRandom()
    private val pending = LinkedHashMap<String, Held>()

    private fun purge(now: Long) {
        pending.entries.removeAll { it.value.expiresAt <= now }
    }

    /** Stores a submitted login for [LIFETIME_MS] and returns its handle. */
    fun put(submitted: SaveFlow.Submitted, now: Long = System.currentTimeMillis()): String = synchronized(pending) {
        purge(now)
        // Sixteen SecureRandom bytes give a 32-character lowercase hex handle.
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        // "%02x" prints a negative byte as two digits, e.g. -1 becomes "ff".
        val handle = bytes.joinToString("") { "%02x".format(it) }
        pending[handle] = Held(submitted, now + LIFETIME_MS)
        handle
    }

    /** Takes (removes) the submitted login for [token], or null if it is unknown or expired. */
    fun take(token: String?, now: Long = System.currentTimeMillis()): SaveFlow.Submitted? = synchronized(pending) {
        purge(now)
        // Removal makes each handle single-use. A null token returns null after purging.
        token?.let { pending.remove(it) }?.submitted
    }
}
