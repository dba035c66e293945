/*
 * Stores a Base64-encoded cache blob in private SharedPreferences and turns it back into a
 * ParsedCache. readAndValidateCache runs a fixed pipeline: rate-limit check, presence, freshness,
 * size bounds, HMAC over everything but the trailing 32 bytes, version, rollback counter,
 * AES-256-GCM decryption, then CachePlaintext parsing. The failure count and its timestamp live
 * only in process memory. The last accepted counter, freshness deadline and rejection tallies
 * persist in the same preferences file.
 */
package ca.dorbeza.mobile.autofill

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

object VaultCacheReader {

    // Upper bound on the whole stored cache, checked before HMAC verification.
    private const val MAX_CACHE_SIZE = 50 * 1024 * 1024
    // 7 days in milliseconds.
    private const val FRESHNESS_TTL_MS = 7L * 24 * 60 * 60 * 1000
    /**
     * Together with MAX_CONSECUTIVE_FAILURES, this makes readAndValidateCache throw RateLimited
     * for 60 seconds after the fifth consecutive HMAC mismatch.
     */
    private const val FAILURE_COOLDOWN_MS = 60_000L
    private const val MAX_CONSECUTIVE_FAILURES = 5
    // In-memory only — resets on process restart.
    private var consecutiveFailures = 0
    /**
     * Time of the latest HMAC mismatch, from which the cooldown is measured.
     */
    private var lastFailureAtMs = 0L

    /**
     * Maps each CachePlaintext rejection kind to its persistent diagnostic counter; it is passed
     * to CachePlaintext.parse as a callback.
     */
    private fun countRejection(context: Context, rejection: CachePlaintext.Rejection) {
        when (rejection) {
            CachePlaintext.Rejection.MARKER_PARSE -> increment(context, MARKER_PARSE_FAILURES_KEY)
            CachePlaintext.Rejection.REJECTED_ID -> increment(context, REJECTED_IDS_KEY)
        }
    }

    // ── SharedPreferences & formatting ────────────────────────────────────────
    
    private const val PREFS_NAME = "dorbeza_autofill_cache"
    /**
     * Holds the Base64 text of the raw blob written by writeCache.
     */
    private const val KEY_CACHE = "autofill_cache_v1"
    /**
     * Highest counter accepted so far; a cache with a smaller counter is refused as a rollback.
     */
    private const val KEY_LAST_COUNTER = "autofill_last_counter"
    /**
     * Epoch-ms deadline after which reads throw Stale; a value of 0 or a missing key disables the
     * check.
     */
    private const val KEY_FRESH_UNTIL = "autofill_cache_fresh_until"

    // Rejection counters kept in SharedPreferences for diagnostics
    private const val MARKER_PARSE_FAILURES_KEY = "autofill_reader_marker_parse_failures"
    private const val REJECTED_IDS_KEY = "autofill_reader_rejected_ids"
    /**
     * Counts caches refused as a whole because parsing threw MalformedEntry.
     */
    private const val REJECTED_CACHES_KEY = "autofill_reader_rejected_caches"

    /**
     * All keys, including the diagnostic counters, share this one private preferences file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Read-modify-write of one counter; apply persists asynchronously, so this returns before the
     * disk write.
     */
    private fun increment(context: Context, key: String) {
        val prefs = getPrefs(context)
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    /**
     * Missing keys read as 0, so before any rejection all three counters report zero.
     */
    fun readerCounters(context: Context): Map<String, Int> {
        val prefs = getPrefs(context)
        return mapOf(
            "markerParseFailures" to prefs.getInt(MARKER_PARSE_FAILURES_KEY, 0),
            "rejectedIds" to prefs.getInt(REJECTED_IDS_KEY, 0),
            "rejectedCaches" to prefs.getInt(REJECTED_CACHES_KEY, 0)
        )
    }

    /**
     * syncedWithin assumes this deadline equals the sync time plus seven days.
     */
    fun setFreshUntil(context: Context, epochMs: Long) {
        getPrefs(context).edit().putLong(KEY_FRESH_UNTIL, epochMs).apply()
    }

    /**
     * True iff the cache was synced within [windowMs] of [nowMs] — reconstructed
     * from `freshUntil - 7d`; there is no separate sync-timestamp key.
     */
    fun syncedWithin(context: Context, windowMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Example: freshUntil = T + 7d gives syncedAt = T; at nowMs = T + 1h with a 2h window, 1h
        // lies in 0..2h, so the result is true. A nowMs earlier than syncedAt gives a negative
        // difference and false.
        val freshUntil = getPrefs(context).getLong(KEY_FRESH_UNTIL, 0L)
        if (freshUntil == 0L) return false
        val syncedAt = freshUntil - FRESHNESS_TTL_MS
        return nowMs - syncedAt in 0L..windowMs
    }

    /**
     * NO_WRAP keeps the Base64 on one line and matches the flag readRawCache decodes with.
     */
    fun writeCache(context: Context, data: ByteArray) {
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        getPrefs(context).edit().putString(KEY_CACHE, base64).apply()
    }

    fun readRawCache(context: Context): ByteArray? {
        val base64 = getPrefs(context).getString(KEY_CACHE, null) ?: return null
        return Base64.decode(base64, Base64.NO_WRAP)
    }

    /**
     * Clearing the last counter as well lets a later cache start from any counter without a
     * rollback error.
     */
    fun deleteCache(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_CACHE)
            .remove(KEY_LAST_COUNTER)
            .remove(KEY_FRESH_UNTIL)
            .apply()
    }

    /**
     * Freshness value 1 is nonzero and long past, so a cache written afterwards without
     * setFreshUntil reads as Stale and syncedWithin returns false; commit writes synchronously.
     */
    fun expireCredentialCache(context: Context) {
        val prefs = getPrefs(context)
        prefs.edit().remove(KEY_CACHE).putLong(KEY_FRESH_UNTIL, 1L).commit()
    }

    // ── Core read & validate ──────────────────────────────────────────────────

    /**
     * Read the credential cache, verify its HMAC, AEAD-decrypt it and parse
     * the plaintext.
     */
    @Throws(
        CacheError.CounterRollback::class,
        CacheError.DecryptionFailed::class,
        CacheError.HmacMismatch::class,
        CacheError.MalformedEntry::class,
        CacheError.NoCache::class,
        CacheError.RateLimited::class,
        CacheError.Stale::class,
        CacheError.TooLarge::class,
        CacheError.TooSmall::class,
        CacheError.VersionTooLow::class
    )
    fun readAndValidateCache(context: Context, masterKey: ByteArray): ParsedCache {
        // Only HMAC mismatches raise the count; once the cooldown has elapsed the count is cleared
        // and this attempt proceeds.
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
            val elapsed = System.currentTimeMillis() - lastFailureAtMs
            if (elapsed < FAILURE_COOLDOWN_MS) throw CacheError.RateLimited()
            consecutiveFailures = 0
        }

        val data = readRawCache(context) ?: throw CacheError.NoCache()

        val freshUntil = getPrefs(context).getLong(KEY_FRESH_UNTIL, 0)
        if (freshUntil != 0L && System.currentTimeMillis() > freshUntil) {
            throw CacheError.Stale()
        }

        // The 69-byte minimum is the fixed overhead: 1 version byte, two 4-byte big-endian fields,
        // a 12-byte nonce, a 32-byte HMAC and a 16-byte tag.
        if (data.size < 1 + 4 + 4 + 12 + 32 + 16) throw CacheError.TooSmall()
        if (data.size > MAX_CACHE_SIZE) throw CacheError.TooLarge()

        // The HMAC covers the header, ciphertext, nonce and tag, that is, everything except its
        // own trailing 32 bytes.
        val payload = data.copyOfRange(0, data.size - 32)
        val storedHmac = data.copyOfRange(data.size - 32, data.size)
        val hmacKey = CryptoHelper.deriveHKDF(masterKey, info = "cache-hmac-v1")
        val hmacOk = CryptoHelper.verifyHMAC(payload, storedHmac, hmacKey)
        // The derived key is wiped before the result is acted on, so it is cleared on both
        // outcomes.
        CryptoHelper.zeroMemory(hmacKey)

        if (!hmacOk) {
            consecutiveFailures++
            lastFailureAtMs = System.currentTimeMillis()
            throw CacheError.HmacMismatch()
        }
        // A successful HMAC ends any run of failures.
        consecutiveFailures = 0

        // Masked to 0..255 and read only after the HMAC check has passed.
        val version = data[0].toInt() and 0xFF
        if (version < 1) throw CacheError.VersionTooLow()

        // Example: bytes 1..4 = 00 00 01 00 give 256. An equal counter is accepted, and the new
        // value is committed before decryption, so it persists even if later steps fail.
        val counter = readUint32BE(data, 1)
        val lastCounter = getPrefs(context).getLong(KEY_LAST_COUNTER, 0)
        if (counter < lastCounter) throw CacheError.CounterRollback()
        getPrefs(context).edit().putLong(KEY_LAST_COUNTER, counter).commit()

        // This declared length is not used for slicing; it is only handed to CachePlaintext.parse.
        val ciphertextLen = readUint32BE(data, 5)

        // Layout after the 9-byte header: ciphertext | 12-byte nonce | 16-byte tag | 32-byte HMAC.
        val cipherEnd = data.size - 60
        // At exactly 69 bytes cipherEnd is 9 and the ciphertext would be empty, so at least 70
        // bytes are needed.
        if (cipherEnd <= 9) throw CacheError.TooSmall()
        // Example: a 100-byte blob gives ciphertext 9..40, nonce 40..52, tag 52..68 and HMAC
        // 68..100.
        val nonceEnd = data.size - 48
        val hmacStart = data.size - 32

        val ciphertext = data.copyOfRange(9, cipherEnd)
        val nonce = data.copyOfRange(cipherEnd, nonceEnd)
        val tag = data.copyOfRange(nonceEnd, hmacStart)

        val encKey = CryptoHelper.deriveHKDF(masterKey, info = "autofill-cache-v1-aes256gcm")
        val plaintext: ByteArray
        // Any decryption exception becomes DecryptionFailed, with the encryption key wiped on both
        // paths.
        try {
            plaintext = CryptoHelper.decryptAES256GCM(ciphertext, nonce, tag, encKey)
        } catch (e: Exception) {
            CryptoHelper.zeroMemory(encKey)
            throw CacheError.DecryptionFailed()
        }
        CryptoHelper.zeroMemory(encKey)

        try {
            // Base64 decoding and rejection counting are supplied to the parser as callbacks.
            val parsed = CachePlaintext.parse(
                plaintext,
                version,
                ciphertextLen,
                { Base64.decode(it, Base64.NO_WRAP) },
                { countRejection(context, it) },
            )

            val parsedCache = ParsedCache(
                version,
                counter,
                parsed.entries,
                parsed.associations,
                parsed.marker,
                parsed.identities
            )
            // The plaintext buffer is zeroed on success and on each thrown path below.
            CryptoHelper.zeroMemory(plaintext)
            return parsedCache
        } catch (e: CacheError.MalformedEntry) {
            // A malformed entry rejects the whole cache.
            increment(context, REJECTED_CACHES_KEY)
            CryptoHelper.zeroMemory(plaintext)
            throw e
        } catch (e: Throwable) {
            CryptoHelper.zeroMemory(plaintext)
            throw e
        }
    }

    /**
     * Assembles four bytes as an unsigned big-endian value in a Long, so FF FF FF FF stays
     * 4294967295 instead of turning negative.
     */
    private fun readUint32BE(data: ByteArray, offset: Int): Long =
        ((data[offset].toLong() and 0xFF) shl 24) or
        ((data[offset + 1].toLong() and 0xFF) shl 16) or
        ((data[offset + 2].toLong() and 0xFF) shl 8) or
        (data[offset + 3].toLong() and 0xFF)
}
