package ca.dorbeza.mobile.autofill

import org.json.JSONArray
import org.json.JSONObject

/**
 * The decrypted cache: UTF-8 JSON written by the app.
 *
 * ```
 * {"v": <envelope version>,
 *  "entries": [{"id", "type", "label", "url", "username", "password" (base64),
 *               "credentialId", "userHandle", "privateKey" (base64), "signCount"}],
 *  "associations": [{"pkg", "eid"}],
 *  "marker": {"text", "color": "#rrggbb"},
 *  "identities": [{"id", "label"}]}
 * ```
 * An entry needs "id" and "type"; its other keys may be left out (empty, or 0). "associations",
 * "marker" and "identities" may be left out. Anything else that does not fit rejects the whole
 * cache with [CacheError.MalformedEntry], except a bad marker (dropped) and an identity whose id
 * is not a UUID (dropped: pending records carry identity ids and take only UUIDs); both are
 * reported through onReject.
 */
object CachePlaintext {
    enum class Rejection { MARKER_PARSE, REJECTED_ID }

    class Parsed(
        val entries: List<CacheEntry>,
        val associations: List<UserAppAssociation>,
        val marker: AntiPhishingMarker?,
        val identities: List<CacheIdentity>,
    )

    private val COLOR = Regex("^#[0-9a-fA-F]{6}$")

    /**
     * [ciphertextLength] is the length the envelope header declares; GCM keeps lengths, so the
     * plaintext must have it. [version] must match the plaintext's "v".
     */
    fun parse(
        plaintext: ByteArray,
        version: Int,
        ciphertextLength: Long,
        b64decode: (String) -> ByteArray,
        onReject: (Rejection) -> Unit,
    ): Parsed {
        if (plaintext.size.toLong() != ciphertextLength) throw CacheError.MalformedEntry("length mismatch")
        val root = try {
            JSONObject(String(plaintext, Charsets.UTF_8))
        } catch (_: Exception) {
            throw CacheError.MalformedEntry("not a JSON object")
        }
        if (root.opt("v") != version) throw CacheError.MalformedEntry("version mismatch")
        val entries = objects(root, "entries", required = true).map { entry(it, b64decode) }
        val associations = objects(root, "associations", required = false).map {
            UserAppAssociation(string(it, "pkg", required = true), string(it, "eid", required = true))
        }
        val identities = objects(root, "identities", required = false).mapNotNull {
            val id = string(it, "id", required = true)
            val label = string(it, "label", required = false)
            if (PendingWriteRecord.isUUID(id)) CacheIdentity(id, label)
            else null.also { onReject(Rejection.REJECTED_ID) }
        }
        return Parsed(entries, associations, marker(root, onReject), identities)
    }

    /** The identity at [position] of a picker, or the first one when nothing valid is selected. */
    fun selectIdentityId(identities: List<CacheIdentity>, position: Int): String? =
        (identities.getOrNull(position) ?: identities.firstOrNull())?.id

    private fun entry(obj: JSONObject, b64decode: (String) -> ByteArray): CacheEntry {
        val type = obj.opt("type") as? Int ?: throw CacheError.MalformedEntry("entry type")
        val signCount = when (val raw = obj.opt("signCount")) {
            null -> 0L
            is Int -> raw.toLong()
            is Long -> raw
            else -> throw CacheError.MalformedEntry("signCount")
        }
        if (type < 0 || signCount < 0) throw CacheError.MalformedEntry("negative number")
        return CacheEntry(
            id = string(obj, "id", required = true),
            entryType = type,
            label = string(obj, "label", required = false),
            url = string(obj, "url", required = false),
            username = string(obj, "username", required = false),
            passwordBytes = bytes(obj, "password", b64decode),
            credentialId = string(obj, "credentialId", required = false),
            userHandle = string(obj, "userHandle", required = false),
            privateKeyBytes = bytes(obj, "privateKey", b64decode),
            signCount = signCount,
        )
    }

    private fun marker(root: JSONObject, onReject: (Rejection) -> Unit): AntiPhishingMarker? {
        if (root.isNull("marker")) return null
        val obj = root.opt("marker") as? JSONObject
        val text = obj?.opt("text") as? String
        val color = obj?.opt("color") as? String
        if (text.isNullOrBlank() || color == null || !COLOR.matches(color)) {
            onReject(Rejection.MARKER_PARSE)
            return null
        }
        return AntiPhishingMarker(text, 0xFF000000.toInt() or color.substring(1).toInt(16))
    }

    private fun objects(root: JSONObject, key: String, required: Boolean): List<JSONObject> {
        if (!root.has(key) && !required) return emptyList()
        val array = root.opt(key) as? JSONArray ?: throw CacheError.MalformedEntry("$key is not an array")
        return List(array.length()) {
            array.opt(it) as? JSONObject ?: throw CacheError.MalformedEntry("$key holds a non-object")
        }
    }

    private fun string(obj: JSONObject, key: String, required: Boolean): String {
        if (!obj.has(key) && !required) return ""
        return obj.opt(key) as? String ?: throw CacheError.MalformedEntry("$key is not a string")
    }

    private fun bytes(obj: JSONObject, key: String, b64decode: (String) -> ByteArray): ByteArray {
        val text = string(obj, key, required = false)
        if (text.isEmpty()) return ByteArray(0)
        return try {
            b64decode(text)
        } catch (_: IllegalArgumentException) {
            throw CacheError.MalformedEntry("$key is not base64")
        }
    }
}
