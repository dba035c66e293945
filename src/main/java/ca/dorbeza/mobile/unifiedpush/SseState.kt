/*
 * SSE connection states that the recovery policies and watchdog branch on.
 */
package ca.dorbeza.mobile.unifiedpush

enum class SseState { CONNECTING, CONNECTED, DEGRADED, BACKOFF, OFFLINE, FAILED_AUTH, STOPPED }
