/*
 * Turns a passkey's fields into an encrypted JSON blob with keyed search hashes, then into a
 * request body. encryptPasskey builds a JSON object from PasskeyEntryFields and encrypts its UTF-8
 * bytes with CryptoHelper's AES-256-GCM under the 32-byte master key. It Base64-encodes the
 * ciphertext, nonce and tag. The same key produces HMAC search hashes for the label, rpId and
 * userName. Callers pass the returned EncryptedPayload to toRequestJson with an identity id and an
 * entry type.
 */
package ca.dorbeza.mobile.autofill

import android.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object VaultEntryEncryptor {

    /**
     * The three entry fields are Base64 text without line breaks, and a null hash means its source
     * field was empty.
     */
    data class EncryptedPayload(
        val entryDataEncrypted: String,
        val entryDataNonce: String,
        val entryDataTag: String,
        val labelSearchHash: String?,
        val urlSearchHash: String?,
        val usernameSearchHash: String?,
        val tagsSearchHashes: List<String>?
    ) {
        /**
         * Null hashes and a null or empty tag list are left out of the JSON entirely instead of
         * being written as null.
         */
        fun toRequestJson(identityId: String, entryType: String): String {
            val obj = JSONObject()
            obj.put("identityId", identityId)
            obj.put("entryType", entryType)
            obj.put("entryDataEncrypted", entryDataEncrypted)
            obj.put("entryDataNonce", entryDataNonce)
            obj.put("entryDataTag", entryDataTag)
            if (labelSearchHash != null) obj.put("labelSearchHash", labelSearchHash)
            if (urlSearchHash != null) obj.put("urlSearchHash", urlSearchHash)
            if (usernameSearchHash != null) obj.put("usernameSearchHash", usernameSearchHash)
            if (tagsSearchHashes != null && tagsSearchHashes.isNotEmpty()) {
                val arr = JSONArray()
                for (h in tagsSearchHashes) arr.put(h)
                obj.put("tagsSearchHashes", arr)
            }
            return obj.toString()
        }
    }

    /**
     * Encrypts a passkey entry's data and computes search hashes.
     */
    fun encryptPasskey(fields: PasskeyEntryFields, masterKey: ByteArray): EncryptedPayload {
        // Throws IllegalArgumentException before any work starts, so a key of the wrong length
        // never reaches encryption or the HMAC.
        require(masterKey.size == 32) { "masterKey must be 32 bytes" }

        val json = JSONObject()
        json.put("label", fields.label)
        json.put("rpId", fields.rpId)
        // An empty rpName or publicKey is omitted, while the other fields are written even when
        // they are "".
        if (fields.rpName.isNotEmpty()) json.put("rpName", fields.rpName)
        json.put("userName", fields.userName)
        json.put("userHandle", fields.userHandle)
        json.put("credentialId", fields.credentialId)
        json.put("privateKey", fields.privateKey)
        if (fields.publicKey.isNotEmpty()) json.put("publicKey", fields.publicKey)
        json.put("algorithm", -7) // ES256
        json.put("signCount", 0)
        json.put("createdAt", fields.createdAt)

        val plaintext = json.toString().toByteArray(Charsets.UTF_8)

        val (ciphertext, nonce, tag) = CryptoHelper.encryptAES256GCM(plaintext, masterKey)

        // NO_WRAP keeps each Base64 string on a single line for embedding in JSON.
        val entryDataEncrypted = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        val entryDataNonce = Base64.encodeToString(nonce, Base64.NO_WRAP)
        val entryDataTag = Base64.encodeToString(tag, Base64.NO_WRAP)

        // Compute search hashes: hex HMAC of the lowercased, trimmed value
        fun searchHash(value: String): String {
            // The value is lowercased with Locale.ROOT and then trimmed, so " Example.COM " and
            // "example.com" produce the same hash.
            val input = value.lowercase(Locale.ROOT).trim().toByteArray(Charsets.UTF_8)
            val hash = CryptoHelper.computeHMAC(input, masterKey)
            // Each byte becomes two lowercase hex digits, so the string is twice as long as the
            // HMAC in bytes.
            return hash.joinToString("") { "%02x".format(it) }
        }

        // An empty value yields null instead of a hash of the empty string.
        val labelHash = fields.label.takeIf { it.isNotEmpty() }?.let { searchHash(it) }
        val urlHash = fields.rpId.takeIf { it.isNotEmpty() }?.let { searchHash(it) }
        val usernameHash = fields.userName.takeIf { it.isNotEmpty() }?.let { searchHash(it) }

        // Zero plaintext
        plaintext.fill(0)

        return EncryptedPayload(
            entryDataEncrypted = entryDataEncrypted,
            entryDataNonce = entryDataNonce,
            entryDataTag = entryDataTag,
            labelSearchHash = labelHash,
            urlSearchHash = urlHash,
            usernameSearchHash = usernameHash,
            tagsSearchHashes = null
        )
    }
}
