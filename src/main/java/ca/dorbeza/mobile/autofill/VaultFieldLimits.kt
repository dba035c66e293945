package ca.dorbeza.mobile.autofill

/**
 * Size limits for values shown on autofill and credential-provider surfaces.
 *
 * A value's UTF-8 byte length is at least its character count and never more than three times
 * it, so a value with more characters than the limit never fits, and anything at or under a
 * third of the limit always does. Only values in between need the byte count, which keeps the
 * check cheap for most entries.
 */
internal object VaultFieldLimits {
    /** Per-field ceiling, in UTF-8 bytes. */
    const val MAX_BYTES = 4096

    fun exceeds(value: String): Boolean {
        if (value.length > MAX_BYTES) return true
        // With MAX_BYTES 4096, up to 1365 characters (4095 bytes at most) always fits. Only 1366
        // to 4096 characters need counting.
        if (value.length * 3 <= MAX_BYTES) return false
        return utf8ByteLength(value) > MAX_BYTES
    }

    /**
     * UTF-8 byte length.
     *
     * Walks the string a code unit at a time instead of encoding it, so nothing is allocated.
     */
    fun utf8ByteLength(value: String): Int {
        var bytes = 0
        var i = 0
        while (i < value.length) {
            val c = value[i]
            bytes += when {
                c.code < 0x80 -> 1
                // A lone surrogate falls through to the 3-byte case.
                c.code < 0x800 -> 2
                // A surrogate pair is one four-byte code point, not two three-byte code units.
                c.isHighSurrogate() && i + 1 < value.length && value[i + 1].isLowSurrogate() -> {
                    // Steps over the low surrogate so the pair counts once.
                    i++
                    4
                }
                else -> 3
            }
            i++
        }
        return bytes
    }

    /**
     * The name of the first passkey field that exceeds the limit, or null when all are within it.
     */
    fun oversizedPasskeyField(
        rpId: String,
        rpName: String,
        userName: String,
        userHandle: String,
    ): String? =
        firstOversized(
            "rpId" to rpId,
            "rpName" to rpName,
            "userName" to userName,
            "userHandle" to userHandle,
        )

    /**
     * Fields are checked in argument order. With no fields, or none too long, this returns null.
     */
    fun firstOversized(vararg fields: Pair<String, String>): String? =
        fields.firstOrNull { (_, value) -> exceeds(value) }?.first
}
