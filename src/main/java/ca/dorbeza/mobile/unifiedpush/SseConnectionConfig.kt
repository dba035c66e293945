/*
 * Immutable connection settings; its generation rises only when one of the four settings changes.
 */
package ca.dorbeza.mobile.unifiedpush

internal data class SseConnectionConfig(
    val url: String,
    val authHeader: String?,
    val apiBaseUrl: String?,
    val deviceId: String?,
    val generation: Long,
)
