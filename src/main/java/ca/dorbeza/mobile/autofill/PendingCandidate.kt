/*
 * Holds a generated password, its kind, creation time and optional fill time.
 */
package ca.dorbeza.mobile.autofill

data class PendingCandidate(
    val password: String,
    val kind: PendingPasswordKind,
    val createdAt: Long,
    val filledAt: Long? = null,
)
