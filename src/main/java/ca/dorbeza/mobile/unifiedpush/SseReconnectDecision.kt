/*
 * Result of requestReconnect: refused, wake the existing reader, or start a new one.
 */
package ca.dorbeza.mobile.unifiedpush

internal enum class SseReconnectDecision { REJECTED, WAKE_READER, SCHEDULE_READER }
