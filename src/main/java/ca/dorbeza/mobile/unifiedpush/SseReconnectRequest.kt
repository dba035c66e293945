/*
 * Wraps one reconnect source; only EXPLICIT_RETRY resets backoff.
 */
package ca.dorbeza.mobile.unifiedpush

internal data class SseReconnectRequest(val source: SseReconnectSource) {
    val automatic: Boolean get() = source.automatic
    val resetsBackoff: Boolean get() = source == SseReconnectSource.EXPLICIT_RETRY

    /**
     * A manual request is kept over automatic ones; between two manual requests the earlier stays.
     */
    fun merge(other: SseReconnectRequest): SseReconnectRequest = when {
        !automatic -> this
        !other.automatic -> other
        else -> other
    }
}
