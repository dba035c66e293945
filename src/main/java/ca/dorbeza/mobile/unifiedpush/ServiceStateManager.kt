/*
 * Tracks the SSE connection lifecycle. Callers report each state change through transition, which
 * adjusts counters and error fields, appends a timestamped record to a bounded history and then
 * hands a fresh snapshot to onChange outside the lock. The plain setters record the error kind,
 * next retry time and a short topic hash without firing the callback, so their values appear in
 * the next snapshot or transition.
 */
package ca.dorbeza.mobile.unifiedpush

import org.json.JSONArray
import org.json.JSONException
import java.security.MessageDigest
import java.util.ArrayDeque

/**
 * SSE lifecycle state-machine. All mutators run under the instance lock.
 * [snapshot] and [transitionsJson] return fresh copies.
 */
class ServiceStateManager(
    private val onChange: (ServiceSnapshot) -> Unit,
) {

    companion object {
        /**
         * Caps the transition history: once 50 records are held, each new one evicts the oldest.
         */
        private const val RING_BUFFER_SIZE = 50
    }

    @Volatile
    private var state: SseState = SseState.STOPPED
    private var lastConnectedAt: Long? = null
    private var lastErrorKind: ErrorKind? = null
    private var lastErrorDetail: String? = null
    private var attemptCount: Int = 0
    private var nextRetryAt: Long? = null
    private var topicHash: String? = null
    private val transitions: ArrayDeque<Transition> = ArrayDeque(RING_BUFFER_SIZE)

    @Synchronized
    fun snapshot(): ServiceSnapshot = currentSnapshotLocked()

    @Synchronized
    fun recordErrorKind(kind: ErrorKind) {
        lastErrorKind = kind
    }

    @Synchronized
    fun setNextRetryAt(at: Long?) {
        nextRetryAt = at
    }

    @Synchronized
    fun setTopicFromUrl(url: String?) {
        // A null URL clears the hash; only 8 hex characters of the digest are kept, so snapshots
        // carry no raw URL.
        topicHash = url?.let(::hashUrl)
    }

    @Synchronized
    @Throws(JSONException::class)
    fun transitionsJson(): JSONArray {
        val arr = JSONArray()
        for (t in transitions) {
            arr.put(t.toJson())
        }
        return arr
    }

    fun transition(to: SseState, kind: String, detail: String? = null) {
        // The state change and the snapshot happen under one lock, so the callback receives
        // exactly the state this call produced.
        val snapshot = synchronized(this) {
            state = to
            when (to) {
                SseState.CONNECTED -> {
                    lastConnectedAt = System.currentTimeMillis()
                    // A successful connection resets retry counting and clears both error fields,
                    // so the next BACKOFF starts at attempt 1.
                    attemptCount = 0
                    nextRetryAt = null
                    lastErrorKind = null
                    lastErrorDetail = null
                }
                // Each backoff entry counts one attempt: three BACKOFF transitions after a connect
                // give attemptCount 3.
                SseState.BACKOFF -> attemptCount += 1
                SseState.STOPPED,
                SseState.OFFLINE,
                SseState.FAILED_AUTH,
                -> nextRetryAt = null
                else -> Unit
            }
            // Detail replaces the stored error detail only for FAILED_AUTH or BACKOFF; for other
            // states it is still kept in the history record.
            if (detail != null && (to == SseState.FAILED_AUTH || to == SseState.BACKOFF)) {
                lastErrorDetail = detail
            }
            val rec = Transition(
                System.currentTimeMillis(),
                kind,
                to,
                detail,
            )
            if (transitions.size >= RING_BUFFER_SIZE) transitions.pollFirst()
            transitions.addLast(rec)
            currentSnapshotLocked()
        }
        // The callback runs after the lock is released, and any exception it throws is swallowed,
        // so it cannot undo or block the transition.
        runCatching { onChange(snapshot) }
    }

    private fun currentSnapshotLocked(): ServiceSnapshot = ServiceSnapshot(
        state = state,
        lastConnectedAt = lastConnectedAt,
        lastErrorKind = lastErrorKind,
        lastErrorDetail = lastErrorDetail,
        attemptCount = attemptCount,
        nextRetryAt = nextRetryAt,
        topicHash = topicHash,
    )

    // SHA-256 → first 4 bytes → 8 lowercase hex chars.
    private fun hashUrl(url: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(url.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(8)
        for (i in 0 until 4) {
            // Each signed byte prints as two unsigned hex digits, so -1 becomes ff.
            sb.append("%02x".format(digest[i]))
        }
        return sb.toString()
    }
}
