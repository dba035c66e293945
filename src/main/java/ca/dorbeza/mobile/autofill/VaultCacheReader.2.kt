/*
 * Reads a Base64 vault cache blob from private shared preferences and accepts it only after
 * several checks: a minimum size, a big-endian version range, header verification under one of two
 * flag values, a per-account counter rollback check, full parsing, and a freshness deadline. The
 * per-account counter is written only after every check passes. A rollback, or a Stale error from
 * parsing, deletes the blob and removes that counter. setFreshness and deleteCache write to the
 * same preferences file that readAndValidateCache reads.
 */
package ca.dorbeza.mobile.autofill

import android.content.Context
import android.util.Base64

private const val MINIMUM_VERSION = 1
private const val PREFS_NAME = "dorbeza_autofill_cache"
private const val CACHE_KEY = "autofill_cache_v1"
private const val FRESH_UNTIL_KEY = "autofill_cache_fresh_until"
private const val COUNTER_KEY = "autofill_last_counter"

private const val HEADER_SIZE = 9
private const val NONCE_SIZE = 12
private const val TAG_SIZE = 16
private const val HMAC_SIZE = 32

object VaultCacheReader {

    @Throws(Exception::class)
    fun readCache(context: Context): ByteArray? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns null when no blob is stored. Base64.decode throws on malformed text, and
        // readAndValidateCache catches that and reports NotFound.
        return prefs.getString(CACHE_KEY, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
    }

    fun readAndValidateCache(context: Context, masterKey: ByteArray): ParsedCache {
        val blob = try {
            readCache(context)
        } catch (_: Exception) {
            null
        }

        // The floor is the sum of the four sizes, 9 + 12 + 16 + 32 = 69 bytes. A missing blob, an
        // undecodable one, or one of 68 bytes all end here as NotFound.
        if (blob == null || blob.size < HEADER_SIZE + NONCE_SIZE + TAG_SIZE + HMAC_SIZE) {
            throw CacheError.NotFound()
        }

        // Assembles the first four bytes big-endian, masking each to 0..255 so negative bytes do
        // not sign-extend. For example, 00 00 00 02 gives 2.
        val version = ((blob[0].toInt() and 0xFF) shl 24) or
            ((blob[1].toInt() and 0xFF) shl 16) or
            ((blob[2].toInt() and 0xFF) shl 8) or
            (blob[3].toInt() and 0xFF)
        if (version < MINIMUM_VERSION || version > CacheMagic.FORMAT_VERSION) {
            throw CacheError.Corrupted()
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        var header: AuthenticatedHeader? = null
        // Each flag value is tried in turn and the first header that verifies wins. If both
        // attempts throw, header stays null and the blob is reported as Corrupted.
        for (expectedFlags in 0..1) {
            try {
                header = parseAndVerifyAuthenticatedHeader(blob, masterKey, expectedFlags)
                break
            } catch (_: CacheError) {
                // Try next flag variant
            }
        }
        val activeHeader = header ?: throw CacheError.Corrupted()

        val counterKey = COUNTER_KEY + "_" + activeHeader.accountId
        // With no stored counter for this account, any counter is accepted. An equal counter also
        // passes; only a smaller one counts as a rollback, and it clears both the counter and the
        // blob so the next read reports NotFound.
        if (prefs.contains(counterKey)) {
            val lastSeen = prefs.getLong(counterKey, 0L)
            if (activeHeader.cacheCounter < lastSeen) {
                prefs.edit().remove(counterKey).apply()
                deleteCache(context)
                throw CacheError.RolledBack()
            }
        }

        val parsed = try {
            parseCache(
                blob = blob,
                key = masterKey,
                expectedCacheType = activeHeader.cacheType,
                expectedAccountId = activeHeader.accountId,
                expectedCacheCounter = activeHeader.cacheCounter,
            )
        } catch (error: CacheError.Stale) {
            prefs.edit().remove(counterKey).apply()
            deleteCache(context)
            throw error
        }

        val freshness = prefs.getLong(FRESH_UNTIL_KEY, 0L)
        // A stored deadline of 0, the default when none was set, disables this check. The deadline
        // is in epoch seconds, so milliseconds are divided by 1000 first. Unlike the Stale from
        // parseCache, this one leaves the blob and the counter in place.
        if (freshness > 0L && System.currentTimeMillis() / 1000 > freshness) {
            throw CacheError.Stale(0, 0)
        }

        // Recording the counter last means a blob that fails any earlier check never raises the
        // floor for later reads.
        prefs.edit().putLong(counterKey, activeHeader.cacheCounter).apply()

        return parsed
    }

    @Throws(Exception::class)
    fun setFreshness(context: Context, freshUntilEpochSeconds: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong(FRESH_UNTIL_KEY, freshUntilEpochSeconds)
            .apply()
    }

    @Throws(Exception::class)
    fun deleteCache(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The per-account counters stay in place, so a later blob for the same account is still
        // held to the last accepted counter.
        prefs.edit()
            .remove(CACHE_KEY)
            .remove(FRESH_UNTIL_KEY)
            .apply()
    }
}
