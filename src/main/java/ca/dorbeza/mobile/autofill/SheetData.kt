package ca.dorbeza.mobile.autofill

import android.content.Context

/**
 * What the sheets show from the vault cache: the anti-phishing marker, the identities and the
 * logins (entry type 0).
 */
internal class SheetData(
    val marker: AntiPhishingMarker?,
    val identities: List<CacheIdentity>,
    val logins: List<CacheEntry>,
    val associations: List<UserAppAssociation>,
) {
    /** Up to three usernames of the logins for [host] (of all logins when null), most used first. */
    fun usernames(host: String?): List<String> =
        logins.filter { host == null || SaveDecision.hostOf(it.url)?.let { h -> SaveDecision.sameSiteForFill(h, host) } == true }
            .map { it.username }.filter { it.isNotBlank() }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .map { it.key }.take(3)

    /** Zeroes the logins' password bytes. */
    fun wipe() = logins.forEach { CryptoHelper.zeroMemory(it.passwordBytes) }

    companion object {
        /** Reads the cache with the stored master key; null when there is no key or no valid cache. */
        fun read(context: Context): SheetData? {
            val key = SecureMasterKeyStore.read(context) ?: return null
            return try {
                val cache = VaultCacheReader.readAndValidateCache(context, key)
                val (logins, others) = cache.entries.partition { it.entryType == 0 }
                // Entries of other types are not shown: their secrets are zeroed at once.
                others.forEach {
                    CryptoHelper.zeroMemory(it.passwordBytes)
                    CryptoHelper.zeroMemory(it.privateKeyBytes)
                }
                SheetData(cache.antiPhishingMarker, cache.identities, logins, cache.userAssociations)
            } catch (_: Exception) {
                null
            } finally {
                CryptoHelper.zeroMemory(key)
            }
        }
    }
}
