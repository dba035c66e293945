package ca.dorbeza.mobile.autofill

/**
 * One vault entry from the cache. [entryType] 0 is a login and 3 a passkey, whose [url] holds the
 * relying party id. The secret fields are raw bytes so that callers can zero them after use.
 */
class CacheEntry(
    val id: String,
    val entryType: Int,
    val label: String,
    val url: String,
    val username: String,
    val passwordBytes: ByteArray,
    val credentialId: String,
    val userHandle: String,
    val privateKeyBytes: ByteArray,
    val signCount: Long,
)
