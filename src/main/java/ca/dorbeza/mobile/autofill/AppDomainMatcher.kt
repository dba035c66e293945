package ca.dorbeza.mobile.autofill

import android.content.Context
import android.util.Log

/**
 * Maps an Android package name to a set of credential domains using the
 * Digital Asset Links (DAL) model.
 *
 * Matching policy: exact host match, or a subdomain of a declared domain.
 * Never use naive substring or prefix matching.
 *
 * Both [findMatchingEntries] (fill time) and [isEntryMatchedForPackage]
 * (save time) consult the same DAL resolver, so the association a fill
 * can establish is the same one a save can establish.
 */
object AppDomainMatcher {

    private const val TAG = "AppDomainMatcher"

    /**
     * Extract the domain from a URL string, stripping scheme, path and port.
     * "https://accounts.google.com/oauth" → "accounts.google.com"
     */
    private fun extractDomain(urlString: String): String {
        if (urlString.isEmpty()) return ""
        return try {
            var s = urlString.lowercase().trim()
            s = s.removePrefix("https://").removePrefix("http://")
            // Keeps only the host part, e.g. "accounts.google.com/oauth" becomes
            // "accounts.google.com".
            s = s.split("/").firstOrNull() ?: return ""
            // Drops the port, e.g. "example.com:8443" becomes "example.com".
            s = s.split(":").firstOrNull() ?: ""
            s
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Allowed domains resolved from the package's DAL declarations.
     * Each declaring site is confirmed by certificate before its
     * claims count. Returns an empty list when the package has no index
     * or no site verifies.
     */
    private fun findByDAL(context: Context, packageName: String, cacheEntries: List<CacheEntry>): List<CacheEntry> {
        // A null result means the package is not indexed at all.
        val declared = DALResolver.getDeclaredDomainsForPackage(context, packageName) ?: return emptyList()
        val domains = mutableSetOf<String>()
        for ((site, cert) in declared) {
            if (SigningCertVerifier.verifyCert(context, packageName, cert)) {
                domains.add(site)
            } else {
                Log.d(TAG, "Cert mismatch for $packageName claimed by $site")
            }
        }
        // No declaring site passed its cert check, so no domain is trusted and the entries are
        // never scanned.
        if (domains.isEmpty()) return emptyList()

        val matches = mutableListOf<CacheEntry>()
        for (entry in cacheEntries) {
            val entryDomain = extractDomain(entry.url)
            for (domain in domains) {
                // A plain suffix check would let "notexample.com" match "example.com"; the leading
                // dot limits it to a whole label, so "accounts.google.com" matches "google.com".
                if (entryDomain == domain || entryDomain.endsWith(".$domain")) {
                    matches.add(entry)
                    // Stop at the first matching domain so an entry is added at most once, even
                    // when several verified domains cover it.
                    break
                }
            }
        }
        return matches
    }

    /**
     * Find cache entries matching [packageName] via user-authored rules.
     */
    private fun findByUserAssociations(
        packageName: String,
        cacheEntries: List<CacheEntry>,
        userAssociations: List<UserAppAssociation>,
    ): List<CacheEntry> {
        val pkgRules = userAssociations.filter { it.packageName == packageName }
        val matchedIds = pkgRules.map { it.entryId }.toSet()
        if (matchedIds.isEmpty()) return emptyList()
        return cacheEntries.filter { it.id in matchedIds }
    }

    /**
     * Find matching cache entries for [packageName]. User rules first, DAL second.
     */
    fun findMatchingEntries(
        context: Context,
        packageName: String,
        cacheEntries: List<CacheEntry>,
        userAssociations: List<UserAppAssociation>,
    ): List<CacheEntry> {
        // 1. User rules.
        val userMatches = findByUserAssociations(packageName, cacheEntries, userAssociations)
        // Any user rule for the package wins outright; DAL matches are not merged in, even when
        // they would add more entries.
        if (userMatches.isNotEmpty()) {
            Log.d(TAG, "Matched ${userMatches.size} entries via user association for $packageName")
            return userMatches
        }

        // 2. DAL + signing-cert resolver.
        val dalMatches = findByDAL(context, packageName, cacheEntries)
        if (dalMatches.isNotEmpty()) {
            Log.d(TAG, "Matched ${dalMatches.size} entries via DAL for $packageName")
            return dalMatches
        }

        Log.d(TAG, "No match found for $packageName")
        return emptyList()
    }

    /**
     * Check whether [entry] is legitimately associated with [packageName].
     *
     * Same two-layer resolver as [findMatchingEntries]. In the DAL layer a
     * cert mismatch against one declaring entry never dead-ends evaluation —
     * the next declaring entry is tried. Accepts if the domain is declared
     * AND at least one of its declaring entries verifies against the signing
     * cert. Fail-closed on any gap: an un-indexed package, an undeclared
     * domain, or zero verifying certs ⇒ false. Logs the one-line save
     * decision reason to logcat.
     */
    fun isEntryMatchedForPackage(
        context: Context,
        packageName: String,
        entry: CacheEntry,
        userAssociations: List<UserAppAssociation>,
    ): Boolean {
        // An explicit user pairing is accepted without any domain or certificate check.
        if (userAssociations.any { it.packageName == packageName && it.entryId == entry.id }) {
            return true
        }
        val entryDomain = extractDomain(entry.url)
        if (entryDomain.isEmpty()) return false
        val declared = DALResolver.getDeclaredDomainsForPackage(context, packageName)
        if (declared == null) {
            Log.i(TAG, "verify pkg=$packageName indexed=false matched=false")
            return false
        }
        // Exact or subdomain match against each declaring entry; one failed
        // cert never dead-ends a declared domain's evaluation.
        var domainDeclared = false
        for ((site, cert) in declared) {
            // Same exact-or-subdomain rule as findByDAL, so fill and save agree on which domains
            // count.
            if (entryDomain == site || entryDomain.endsWith(".$site")) {
                domainDeclared = true
                if (SigningCertVerifier.verifyCert(context, packageName, cert)) {
                    Log.i(TAG, "verify pkg=$packageName indexed=true domainMatch=true certOk=true")
                    return true
                }
            }
        }
        // domainMatch=false means the domain was never declared; true means it was declared but no
        // declaring cert verified.
        Log.i(TAG, "verify pkg=$packageName indexed=true domainMatch=$domainDeclared certOk=false")
        return false
    }
}
