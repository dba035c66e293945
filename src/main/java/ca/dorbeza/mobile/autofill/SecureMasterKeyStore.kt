package ca.dorbeza.mobile.autofill

import android.content.Context

/**
 * Encrypted storage for the master key.
 */
object SecureMasterKeyStore {

    private const val PREFS_NAME = "dorbeza_autofill_key"
    private const val KEY_NAME = "master_key_hex"

    /** A master key is 32 bytes = 64 hex chars. Any other length is rejected before hexToBytes
     * allocates. */
    private const val MAX_KEY_HEX_LENGTH = 64

    private fun hexToBytes(hex: String): ByteArray {
        val len = hex.length
        // Odd length yields an empty array rather than a partial key.
        if (len % 2 != 0) return ByteArray(0)
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            val high = Character.digit(hex[i], 16)
            val low = Character.digit(hex[i + 1], 16)
            // A non-hex character wipes the bytes decoded so far and returns an empty array.
            if (high == -1 || low == -1) { data.fill(0); return ByteArray(0) }
            // E.g. "a3" gives high 10 and low 3, so the byte is 0xA3.
            data[i / 2] = ((high shl 4) + low).toByte()
            i += 2
        }
        return data
    }
    private fun prefs(context: Context): EncryptedPrefs = EncryptedPrefs.create(context, PREFS_NAME)

    /**
     * Store a hex-encoded master key.
     */
    fun store(context: Context, keyHex: String) {
        // Validation runs before the write, so a malformed key never replaces the stored one.
        if (keyHex.length != MAX_KEY_HEX_LENGTH) throw IllegalArgumentException("Master key must be 64 hex chars (32 bytes)")
        if (!keyHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            throw IllegalArgumentException("Master key must be valid hex")
        }
        prefs(context).putString(KEY_NAME, keyHex)
    }

    /**
     * Read the master key from secure storage. Returns null if not set or not 64 chars long.
     */
    fun read(context: Context): ByteArray? {
        val hex = prefs(context).getString(KEY_NAME, null) ?: return null
        // A 64-character value with non-hex characters passes this check and yields an empty
        // array, not null.
        if (hex.length != MAX_KEY_HEX_LENGTH) return null   // guard against wrong-sized prefs input
        return hexToBytes(hex)
    }

    /**
     * Delete the stored master key.
     */
    fun delete(context: Context) {
        prefs(context).remove(KEY_NAME)
    }
}
