/*
 * Reconnect origins; the flag marks automatic triggers, which lose to the two manual ones when
 * requests merge.
 */
package ca.dorbeza.mobile.unifiedpush

internal enum class SseReconnectSource(val automatic: Boolean) {
    EXPLICIT_RETRY(false),
    USER_START(false),
    JS_FALLBACK(true),
    HEARTBEAT(true),
    WORK_MANAGER(true),
    NETWORK_AVAILABLE(true),
    CONNECT_STALL(true),
    ZERO_READER(true),
}
