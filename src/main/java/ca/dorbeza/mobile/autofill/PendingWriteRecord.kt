/*
 * Packs autofill writes into sealed records and reads them back, checking them on the way in and
 * out. A record is the MAGIC tag, a two-byte big-endian header length, a JSON header in the clear,
 * then nonce, AES-GCM ciphertext of a JSON body, and tag. encode validates, serializes and seals.
 * header parses and checks only the clear header and needs no key. decrypt calls header first,
 * then opens the body using the exact header bytes as associated data, so any change to the header
 * makes the open fail. The key-id, MAC and sealing keys each come from the vault key under their
 * own label string.
 */
package ca.dorbeza.mobile.autofill

import org.json.JSONObject
import java.math.BigInteger
import kotlin.math.abs

object PendingWriteRecord {
    /**
     * Largest integer a double holds exactly (2^53 - 1); counts above it are rejected so JSON
     * numbers read the same on every side.
     */
    const val MAX_SAFE_INTEGER: Long = 9007199254740991L
    /**
     * The header length must fit the two length bytes, and 4096 is well under 65535.
     */
    const val MAX_HEADER_BYTES: Int = 4096
    const val MAX_RECORD_BYTES: Int = 65536

    /**
     * Four ASCII bytes that start every record; header rejects a file whose first four bytes
     * differ.
     */
    val MAGIC: ByteArray = "WPW1".toByteArray(Charsets.US_ASCII)
    /**
     * Prepended to the header bytes to form the GCM associated data on both seal and open, so the
     * two must build it the same way.
     */
    private val AAD_PREFIX: ByteArray = "wigg-pending-v1".toByteArray(Charsets.UTF_8)

    /**
     * A file must hold at least 6 + header length + 12 + 16 bytes; the ciphertext between nonce
     * and tag may be empty.
     */
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    private const val USER_HANDLE_MAX_BYTES = 64
    const val MAX_FIELD_CHARS: Int = 1024

    /**
     * keyId produces 8 bytes as 16 hex chars, which is what HEX_16 accepts; userTag and
     * oldPasswordMac must be 64 lowercase hex chars.
     */
    private val HEX_64 = Regex("^[0-9a-f]{64}$")
    private val HEX_16 = Regex("^[0-9a-f]{16}$")
    private val UUID_PATTERN =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * 43 chars plus one "=" encode 32 bytes; the last data char must have its two unused low bits
     * zero, so only one spelling per value passes.
     */
    private val SCALAR_BASE64 = Regex("^[A-Za-z0-9+/]{42}[AEIMQUYcgkosw048]=\$")
    /**
     * 88 chars encode 65 bytes; "B" then A to P force a first byte of 0x04, the uncompressed point
     * prefix of SEC 1.
     */
    private val POINT_BASE64 = Regex("^B[A-P][A-Za-z0-9+/]{84}[AEIMQUYcgkosw048]=\$")
    /**
     * 22 unpadded chars encode 16 bytes; the final char must leave its four unused bits zero.
     */
    private val CREDENTIAL_ID_BASE64URL = Regex("^[A-Za-z0-9_-]{21}[AQgw]\$")
    private val BASE64URL_CHARS = Regex("^[A-Za-z0-9_-]+\$")
    private const val BASE64_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /// NIST P-256 group order.
    private val P256_ORDER = BigInteger(
        "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
        16,
    )

    fun isUUID(value: String): Boolean = UUID_PATTERN.matches(value)

    /**
     * Negative values fail as well as values past MAX_SAFE_INTEGER.
     */
    fun isSafeCount(value: Long): Boolean = value in 0..MAX_SAFE_INTEGER

    /**
     * Accepts unpadded base64url only in its one canonical spelling, holding between 1 and
     * maxBytes bytes.
     */
    fun isCanonicalBase64Url(value: String, maxBytes: Int): Boolean {
        if (!BASE64URL_CHARS.matches(value)) return false
        // A remainder of 1 leaves a lone 6-bit char, which no byte count produces.
        if (value.length % 4 == 1) return false
        // Integer division gives the decoded size: 2 chars give 1 byte, 3 give 2, 4 give 3, 22
        // give 16.
        val byteLength = value.length * 3 / 4
        if (byteLength < 1 || byteLength > maxBytes) return false
        val lastIndex = value.length - 1
        // With 2 chars left the last carries 4 unused bits and must be A, Q, g or w; with 3 left
        // it carries 2 unused bits, so only chars whose index is a multiple of 4 pass.
        return when (value.length % 4) {
            2 -> "AQgw".contains(value[lastIndex])
            3 -> "AEIMQUYcgkosw048".contains(value[lastIndex])
            else -> true
        }
    }

    fun keyId(vaultKey: ByteArray): String {
        val key = CryptoHelper.deriveHKDF(vaultKey, "autofill-pending-key-id-v1")
        return try {
            // Only the first 8 derived bytes are exposed; the full key is wiped in finally even if
            // hex throws.
            hex(key.copyOfRange(0, 8))
        } finally {
            CryptoHelper.zeroMemory(key)
        }
    }

    /**
     * Produces a hex HMAC binding an entry id to a password, so an Update can carry the old
     * password's MAC in place of the password.
     */
    fun oldPasswordMac(vaultKey: ByteArray, targetEntryId: String, password: String): String {
        if (!isUUID(targetEntryId)) {
            throw PendingRecordFormatException("target entry id must be a UUID")
        }
        val key = CryptoHelper.deriveHKDF(vaultKey, "autofill-pending-oldpw-v1")
        // A UUID is fixed-length with no colon, so the colon split between id and password is
        // unambiguous.
        val message = "$targetEntryId:$password".toByteArray(Charsets.UTF_8)
        return try {
            hex(CryptoHelper.computeHMAC(message, key))
        } finally {
            CryptoHelper.zeroMemory(key)
            CryptoHelper.zeroMemory(message)
        }
    }

    private fun recordKey(vaultKey: ByteArray): ByteArray =
        CryptoHelper.deriveHKDF(vaultKey, "autofill-pending-writes-v1")

    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Throws PendingRecordFormatException on invalid fields, a header over 4096 bytes or a record
     * over 65536 bytes; nonce is handed to the sealing helper as given.
     */
    fun encode(
        header: PendingRecordHeader,
        body: PendingRecordBody,
        vaultKey: ByteArray,
        nonce: ByteArray? = null,
    ): ByteArray {
        validate(header, body)
        // These exact bytes are both written into the record and used as associated data, so they
        // must not be re-serialized between the two uses.
        val headerBytes = header.json().encoded().toByteArray(Charsets.UTF_8)
        if (headerBytes.size > MAX_HEADER_BYTES) {
            throw PendingRecordFormatException("header too large")
        }
        val bodyBytes = body.json().encoded().toByteArray(Charsets.UTF_8)
        val key = recordKey(vaultKey)
        try {
            val (ciphertext, nonceBytes, tag) = CryptoHelper.sealAES256GCM(bodyBytes, key, AAD_PREFIX + headerBytes, nonce)
            // The length is split big-endian: a 300-byte header gives bytes 0x01 and 0x2C, which
            // header reads back as (1 shl 8) or 44.
            val record = MAGIC +
                byteArrayOf((headerBytes.size shr 8).toByte(), (headerBytes.size and 0xFF).toByte()) +
                headerBytes + nonceBytes + ciphertext + tag
            // Checked after sealing because the full size includes the nonce, ciphertext and tag.
            if (record.size > MAX_RECORD_BYTES) {
                throw PendingRecordFormatException("record too large")
            }
            return record
        } finally {
            // The plaintext body and the record key are wiped on both return and throw.
            CryptoHelper.zeroMemory(bodyBytes)
            CryptoHelper.zeroMemory(key)
        }
    }

    /**
     * Returns the checked header with its raw bytes; decrypt needs those bytes both for the
     * associated data and to find where the nonce begins.
     */
    fun header(file: ByteArray): Pair<PendingRecordHeader, ByteArray> {
        if (file.size > MAX_RECORD_BYTES || file.size < 6 ||
            !file.copyOfRange(0, 4).contentEquals(MAGIC)
        ) {
            throw PendingRecordFormatException("bad framing")
        }
        // Masking with 0xFF undoes Kotlin's signed Byte, so a length byte of 0x80 counts as 128,
        // not -128.
        val headerLength = ((file[4].toInt() and 0xFF) shl 8) or (file[5].toInt() and 0xFF)
        // A zero length, one over MAX_HEADER_BYTES, or a file too short to hold the header plus
        // nonce and tag is rejected before any slicing.
        if (headerLength == 0 || headerLength > MAX_HEADER_BYTES ||
            file.size < 6 + headerLength + NONCE_BYTES + TAG_BYTES
        ) {
            throw PendingRecordFormatException("bad header length")
        }
        val headerBytes = file.copyOfRange(6, 6 + headerLength)
        // Any parse failure is reported as a format error so callers only handle one exception
        // type.
        val obj = try {
            JSONObject(String(headerBytes, Charsets.UTF_8))
        } catch (_: Exception) {
            throw PendingRecordFormatException("bad header JSON")
        }
        // The version is read as an exact whole number, so 1.0 passes but "1" or 1.5 throw.
        if (exactLong(obj, "v") != 1L) {
            throw PendingRecordFormatException("unsupported header version")
        }
        val decoded = PendingRecordHeader(
            recordId = strictString(obj, "recordId"),
            revision = exactLong(obj, "revision"),
            userTag = strictString(obj, "userTag"),
            vaultEpoch = nullableExactLong(obj, "vaultEpoch"),
            keyId = strictString(obj, "keyId"),
            op = PendingRecordOp.fromWire(strictString(obj, "op"))
                ?: throw PendingRecordFormatException("bad op"),
            state = PendingRecordState.fromWire(strictString(obj, "state"))
                ?: throw PendingRecordFormatException("bad state"),
            createdAt = exactLong(obj, "createdAt"),
        )
        // Checks field formats after parsing; op and state were already rejected above if unknown.
        validate(decoded)
        return decoded to headerBytes
    }

    /**
     * Throws on bad framing, bad header, a failed GCM open or a malformed body; the plaintext is
     * wiped before return.
     */
    fun decrypt(file: ByteArray, vaultKey: ByteArray): Pair<PendingRecordHeader, PendingRecordBody> {
        val (recordHeader, headerBytes) = header(file)
        val headerLength = headerBytes.size
        // Offsets follow the framing: the nonce starts after the 4 magic bytes, 2 length bytes and
        // the header.
        val nonce = file.copyOfRange(6 + headerLength, 6 + headerLength + NONCE_BYTES)
        // The ciphertext is everything between the nonce and the final 16 tag bytes.
        val ciphertext = file.copyOfRange(6 + headerLength + NONCE_BYTES, file.size - TAG_BYTES)
        val tag = file.copyOfRange(file.size - TAG_BYTES, file.size)
        val key = recordKey(vaultKey)
        val plaintext = try {
            CryptoHelper.openAES256GCM(ciphertext, nonce, tag, key, AAD_PREFIX + headerBytes)
        } finally {
            CryptoHelper.zeroMemory(key)
        }
        try {
            // Passkey bodies get the full passkey checks here; other body types rely on the checks
            // in body.
            val decodedBody = body(JSONObject(String(plaintext, Charsets.UTF_8)))
            if (decodedBody is PendingRecordBody.PasskeyCreate) {
                validatePasskey(recordHeader, decodedBody)
            }
            return recordHeader to decodedBody
        } finally {
            CryptoHelper.zeroMemory(plaintext)
        }
    }

    /**
     * Checks formats only: UUID record id, 64- and 16-hex tags, and counts within the safe range;
     * vaultEpoch may be null.
     */
    fun validate(header: PendingRecordHeader) {
        if (!isUUID(header.recordId) || !HEX_64.matches(header.userTag) ||
            !HEX_16.matches(header.keyId) || !isSafeCount(header.revision) ||
            !isSafeCount(header.createdAt) ||
            (header.vaultEpoch != null && !isSafeCount(header.vaultEpoch))
        ) {
            throw PendingRecordFormatException("bad header")
        }
    }

    fun validate(header: PendingRecordHeader, body: PendingRecordBody) {
        validate(header)
        when (body) {
            is PendingRecordBody.Candidates -> {
                // 1 until 7 allows one to six candidates; each timestamp must be a safe count,
                // filledAt may be null.
                if (body.candidates.size !in 1 until 7 ||
                    (body.entryId != null && !isUUID(body.entryId)) ||
                    body.candidates.any { candidate ->
                        !isSafeCount(candidate.createdAt) ||
                            (candidate.filledAt != null && !isSafeCount(candidate.filledAt))
                    }
                ) {
                    throw PendingRecordFormatException("bad candidates")
                }
                bounded(body.domain)
                body.candidates.forEach { candidate -> bounded(candidate.password) }
            }
            is PendingRecordBody.Create -> {
                if (!isUUID(body.clientEntryId) ||
                    (body.identityId != null && !isUUID(body.identityId))
                ) {
                    throw PendingRecordFormatException("bad ids")
                }
                // Only these three exact strings are accepted for source.
                if (body.source !in setOf("generated", "typed", "inserted")) {
                    throw PendingRecordFormatException("bad source")
                }
                listOf(body.label, body.url, body.username, body.password).forEach(::bounded)
            }
            is PendingRecordBody.Update -> {
                if (!isUUID(body.targetEntryId) || !HEX_64.matches(body.oldPasswordMac) ||
                    (body.baseManifestVer != null && !isSafeCount(body.baseManifestVer))
                ) {
                    throw PendingRecordFormatException("bad update")
                }
                listOf(body.newPassword, body.username).forEach(::bounded)
            }
            is PendingRecordBody.PasskeyCreate -> {
                validatePasskey(header, body)
            }
        }
    }

    /**
     * Shared by encode and decrypt so a passkey record passes the same checks in both directions.
     */
    private fun validatePasskey(
        header: PendingRecordHeader,
        body: PendingRecordBody.PasskeyCreate,
    ) {
        // A passkey body under any op other than CREATE is refused.
        if (header.op != PendingRecordOp.CREATE) {
            throw PendingRecordFormatException("a passkey record must be a create")
        }
        if (!isUUID(body.clientEntryId) ||
            (body.identityId != null && !isUUID(body.identityId))
        ) {
            throw PendingRecordFormatException("bad ids")
        }
        listOf(body.label, body.rpId, body.rpName, body.userName).forEach(::bounded)
        // The user handle may hold 1 to 64 bytes; the private key must be a valid P-256 scalar,
        // not just well-formed base64.
        if (!PasskeyPolicy.isCanonicalRpId(body.rpId) ||
            !isCanonicalBase64Url(body.userHandle, USER_HANDLE_MAX_BYTES) ||
            !CREDENTIAL_ID_BASE64URL.matches(body.credentialId) ||
            !isP256Scalar(body.privateKey) ||
            !POINT_BASE64.matches(body.publicKey)
        ) {
            throw PendingRecordFormatException("bad passkey")
        }
    }

    /// Padded base64 of a 32-byte scalar that lies in 1 until the P-256 order.
    fun isP256Scalar(base64: String): Boolean {
        if (!SCALAR_BASE64.matches(base64)) return false
        // 43 chars carry 258 bits; the lowest two are padding and are shifted out.
        var bits = BigInteger.ZERO
        // Each char adds 6 bits at its alphabet index, building one 258-bit value in the order it
        // was written.
        base64.substring(0, 43).forEach { character ->
            bits = bits.shiftLeft(6).or(BigInteger.valueOf(BASE64_ALPHABET.indexOf(character).toLong()))
        }
        // Example: a key of all "A" chars decodes to zero, which signum rejects.
        val scalar = bits.shiftRight(2)
        return scalar.signum() > 0 && scalar < P256_ORDER
    }

    /**
     * The type field picks the body subclass; missing or mistyped fields throw rather than
     * default.
     */
    private fun body(obj: JSONObject): PendingRecordBody = when (strictString(obj, "type")) {
        "candidates" -> {
            val array = obj.getJSONArray("candidates")
            // Checked before building the list so the size error is reported first.
            if (array.length() !in 1 until 7) {
                throw PendingRecordFormatException("candidates must hold 1 to 6 passwords")
            }
            PendingRecordBody.Candidates(
                domain = boundedString(obj, "domain"),
                entryId = nullableString(obj, "entryId"),
                candidates = List(array.length()) { index ->
                    val candidate = array.getJSONObject(index)
                    PendingCandidate(
                        password = boundedString(candidate, "password"),
                        kind = kind(candidate, "kind"),
                        createdAt = safeCount(candidate, "createdAt"),
                        filledAt = nullableSafeCount(candidate, "filledAt"),
                    )
                },
            )
        }
        "create" -> PendingRecordBody.Create(
            clientEntryId = boundedString(obj, "clientEntryId"),
            identityId = nullableString(obj, "identityId"),
            label = boundedString(obj, "label"),
            url = boundedString(obj, "url"),
            username = boundedString(obj, "username"),
            password = boundedString(obj, "password"),
            source = boundedString(obj, "source"),
            kind = run {
                // kind must be present but may be null; a string value must be a known kind.
                requireKey(obj, "kind")
                if (obj.isNull("kind")) null else kind(obj, "kind")
            },
        )
        "update" -> PendingRecordBody.Update(
            targetEntryId = boundedString(obj, "targetEntryId"),
            baseManifestVer = nullableSafeCount(obj, "baseManifestVer"),
            oldPasswordMac = boundedString(obj, "oldPasswordMac"),
            newPassword = boundedString(obj, "newPassword"),
            username = boundedString(obj, "username"),
        )
        "passkey-create" -> PendingRecordBody.PasskeyCreate(
            clientEntryId = boundedString(obj, "clientEntryId"),
            identityId = nullableString(obj, "identityId"),
            label = boundedString(obj, "label"),
            rpId = boundedString(obj, "rpId"),
            rpName = boundedString(obj, "rpName"),
            userName = boundedString(obj, "userName"),
            userHandle = boundedString(obj, "userHandle"),
            credentialId = boundedString(obj, "credentialId"),
            privateKey = boundedString(obj, "privateKey"),
            publicKey = boundedString(obj, "publicKey"),
        )
        else -> throw PendingRecordFormatException("unknown body type")
    }

    /** Reads a required JSON string, rejecting anything that is not a string. */
    private fun strictString(obj: JSONObject, key: String): String {
        // opt returns JSONObject.NULL for a JSON null, which is not a String, so null, numbers and
        // booleans are all rejected.
        val value = obj.opt(key)
        if (value !is String) {
            throw PendingRecordFormatException("field $key is not a string")
        }
        return value
    }

    /**
     * A missing key throws while an explicit null gives null, so writers must include every
     * nullable field.
     */
    private fun nullableString(obj: JSONObject, key: String): String? {
        requireKey(obj, key)
        if (obj.isNull(key)) return null
        return boundedString(obj, key)
    }

    private fun nullableExactLong(obj: JSONObject, key: String): Long? {
        requireKey(obj, key)
        if (obj.isNull(key)) return null
        return exactLong(obj, key)
    }

    private fun nullableSafeCount(obj: JSONObject, key: String): Long? {
        requireKey(obj, key)
        if (obj.isNull(key)) return null
        return safeCount(obj, key)
    }

    /**
     * has is true for a key whose value is JSON null, so this only catches absent keys.
     */
    private fun requireKey(obj: JSONObject, key: String) {
        if (!obj.has(key)) {
            throw PendingRecordFormatException("field $key is missing")
        }
    }

    /** A string field no longer than MAX_FIELD_CHARS. */
    private fun boundedString(obj: JSONObject, key: String): String {
        val value = strictString(obj, key)
        if (value.length > MAX_FIELD_CHARS) {
            throw PendingRecordFormatException("field $key too long")
        }
        return value
    }

    /**
     * Unlike boundedString, this also rejects broken UTF-16, which could not be encoded to UTF-8
     * and back unchanged.
     */
    private fun bounded(value: String) {
        if (value.length > MAX_FIELD_CHARS || hasLoneSurrogate(value)) {
            throw PendingRecordFormatException("field too long or malformed")
        }
    }

    /** True when the string holds a surrogate without its pair. */
    private fun hasLoneSurrogate(value: String): Boolean {
        // Walks by UTF-16 unit: a valid pair such as a high unit followed by a low unit skips two,
        // a high unit at the end or before a non-low unit returns true.
        var index = 0
        while (index < value.length) {
            val unit = value[index]
            when {
                // Reached only by a high surrogate; a low surrogate is valid only when the branch
                // above consumed it.
                unit.isHighSurrogate() -> {
                    if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return true
                    index += 2
                    continue
                }
                unit.isLowSurrogate() -> return true
            }
            index++
        }
        return false
    }

    /**
     * A JSON whole number, given as an integer, a whole Double within the safe
     * integer range, or an exact BigDecimal or BigInteger.
     */
    private fun exactLong(obj: JSONObject, key: String): Long {
        // Example: 3.0 gives 3 and 3.5 gives null; NaN and infinity fail the remainder test
        // because their remainder is NaN.
        val value = when (val raw = obj.opt(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            is Double ->
                if (raw % 1.0 == 0.0 && abs(raw) <= MAX_SAFE_INTEGER.toDouble()) raw.toLong() else null
            is java.math.BigDecimal ->
                try { raw.longValueExact() } catch (_: ArithmeticException) { null }
            is java.math.BigInteger ->
                try { raw.longValueExact() } catch (_: ArithmeticException) { null }
            else -> null
        }
        return value ?: throw PendingRecordFormatException("field $key is not a whole number")
    }

    /**
     * Like the Double branch of exactLong, but also rejects negatives.
     */
    fun exactSafeCount(value: Double): Long? {
        if (!value.isFinite()) return null
        if (value % 1.0 != 0.0) return null
        if (value < 0.0 || value > MAX_SAFE_INTEGER.toDouble()) return null
        return value.toLong()
    }

    /**
     * Accepts any encoding exactLong accepts, then requires 0 through MAX_SAFE_INTEGER.
     */
    private fun safeCount(obj: JSONObject, key: String): Long {
        val value = exactLong(obj, key)
        if (!isSafeCount(value)) {
            throw PendingRecordFormatException("field $key is out of range")
        }
        return value
    }

    /**
     * Unknown strings and non-strings both end in a format error.
     */
    private fun kind(obj: JSONObject, key: String): PendingPasswordKind =
        PendingPasswordKind.fromWire(strictString(obj, key))
            ?: throw PendingRecordFormatException("field $key has an unknown value")
}
