package ca.dorbeza.mobile.autofill

/**
 * Parsed cache contents.
 */
data class ParsedCache(
        val version: Int,
        val counter: Long,
        val entries: List<CacheEntry>,
        val userAssociations: List<UserAppAssociation> = emptyList(),
        val antiPhishingMarker: AntiPhishingMarker? = null,
        val identities: List<CacheIdentity> = emptyList()
)
