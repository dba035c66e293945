package app.call

import java.security.MessageDigest
import org.json.JSONObject

internal object CallerLabelResolver {

    /**
     * Resolves a display caller label for an incoming E.164 sender.
     *
     * Priority:
     *   1. an entry in `labels` keyed by the SHA-256 hex of one of the sender's digit forms
     *   2. the formatted (prettified) number, e.g. "+1 555-123-4567"
     */
    fun resolve(
        senderE164: String,
        labels: Map<String, CharSequence>?,
    ): String {
        // A null labels map skips the lookup entirely, so the result is always the formatted
        // number.
        val mapLabel = labels?.let { lookup(senderE164, it) }
        return mapLabel ?: formatPhoneNumber(senderE164)
    }

    /**
     * Prettify an E.164 number for display (e.g. "+1 555-123-4567").
     * Input without a leading "+" is returned unchanged.
     */
    fun formatPhoneNumber(input: String): String {
        // Keeps only digits and "+", e.g. "+1 (555) 123-4567" becomes "+15551234567".
        val digits = input.replace(Regex("[^\\d+]"), "")
        // "+1" plus ten digits is 12 characters, e.g. "+15551234567" gives "+1 555-123-4567".
        if (digits.startsWith("+1") && digits.length == 12) {
            return "${digits.substring(0, 2)} ${digits.substring(2, 5)}-${digits.substring(5, 8)}-${digits.substring(8, 12)}"
        }
        if (digits.startsWith("+")) {
            // Keeps the first two characters, then groups the rest in threes, e.g. "+447911123456"
            // gives "+4 479 111 234 56".
            return "${digits.substring(0, 2)} ${digits.substring(2).chunked(3).joinToString(" ")}"
        }
        // Returns the caller's original string, not the stripped digits.
        return input
    }

    // Digit-only forms of the sender under which an entry may have been indexed.
    internal fun digitVariants(senderE164: String): List<String> {
        val rawDigits = senderE164.filter { it.isDigit() }
        // With no digits there are no variants, so lookup returns null.
        if (rawDigits.isEmpty()) return emptyList()
        val out = mutableListOf(rawDigits)
        // NANP E.164: "+1" + 10 digits  <->  raw 11-digit "1" + 10 digits.
        if (senderE164.startsWith("+1") && rawDigits.length == 11) {
            // For example, "+15551234567" yields "15551234567" first, then "5551234567".
            out.add(rawDigits.substring(1))
        }
        return out
    }

    internal fun parseEntries(json: String): Map<String, CharSequence>? {
        return try {
            val root = JSONObject(json)
            // A version other than 1, a missing "entries" object or malformed JSON all give null
            // rather than an empty map.
            if (root.optInt("version", -1) != 1) return null
            val entries = root.optJSONObject("entries") ?: return null
            val out = HashMap<String, CharSequence>()
            val keys = entries.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = entries.optString(k)
                // Entries whose value reads as an empty string are dropped.
                if (v.isNotEmpty()) out[k] = v
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    fun lookup(
        senderE164: String,
        entries: Map<String, CharSequence>,
    ): String? {
        // Variants are tried in order, and the first non-empty match wins.
        for (variant in digitVariants(senderE164)) {
            val hash = sha256Hex(variant)
            val hit = entries[hash]?.toString()
            if (!hit.isNullOrEmpty()) return hit
        }
        return null
    }

    /**
     * Lowercase 64-character hex, so keys in entries must use the same case.
     */
    internal fun sha256Hex(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(value.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masks the byte to 0..255 before splitting it into nibbles, e.g. -1 becomes 255,
            // which gives "ff".
            val v = b.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4])
            sb.append("0123456789abcdef"[v and 0x0f])
        }
        return sb.toString()
    }
}
