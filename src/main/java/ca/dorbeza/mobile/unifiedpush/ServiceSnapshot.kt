/*
 * Holds one copy of the state manager's fields, built under its lock, so readers and the change
 * callback see one consistent set of values.
 */
package ca.dorbeza.mobile.unifiedpush

/**
 * Immutable view of the SSE lifecycle.
 */
data class ServiceSnapshot(
    val state: SseState,
    val lastConnectedAt: Long?,
    val lastErrorKind: ErrorKind?,
    val lastErrorDetail: String?,
    val attemptCount: Int,
    val nextRetryAt: Long?,
    val topicHash: String?,
) {
    /**
     * Enums become their names, so the map holds only strings, numbers and nulls; a null error
     * kind stays null.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "state" to state.name,
        "lastConnectedAt" to lastConnectedAt,
        "lastErrorKind" to lastErrorKind?.name,
        "lastErrorDetail" to lastErrorDetail,
        "attemptCount" to attemptCount,
        "nextRetryAt" to nextRetryAt,
        "topicHash" to topicHash,
    )
}
