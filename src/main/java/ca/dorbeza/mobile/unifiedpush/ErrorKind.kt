/*
 * Error categories kept as the last error; snapshot maps expose each one by its enum name.
 */
package ca.dorbeza.mobile.unifiedpush

/**
 * Discrete error categories for [ServiceSnapshot.lastErrorKind].
 */
enum class ErrorKind {
    TIMEOUT,
    DNS,
    HTTP_4XX,
    HTTP_401,
    HTTP_403,
    HTTP_5XX,
    SSL,
    STREAM_CLOSED,
    KEEPALIVE_MISSED,
    NETWORK_LOST,
    UNKNOWN,
}
