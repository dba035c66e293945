package ca.dorbeza.mobile.autofill

/**
 * Decides what capturing a submitted login should offer, based on the offers already kept ([Kept])
 * and the entries already saved in the vault ([Saved]).
 */
object SaveDecision {
    /** An offer that was already kept, matched by record id or by password and site. */
    data class Kept(val recordId: String, val url: String, val username: String, val password: String)

    /**
     * Reduces a URL to its lowercased host, without scheme, path, query, fragment or port.
     * Returns null when the result has no dot.
     */
    fun hostOf(url: String): String? {
        val host = url.trim()
            .lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringBefore(':')
        /**
         * Dotless hosts such as "localhost" give null, so entries with them never match any site.
         */
        return if (host.contains('.')) host else null
    }

    /**
     * The request host matches the entry host when both are equal (ignoring case) or the request
     * host is a subdomain of the entry host.
     */
    fun sameSiteForFill(entryHost: String, requestHost: String): Boolean {
        val entry = entryHost.lowercase()
        val request = requestHost.lowercase()
        // The "." prefix keeps "badexample.com" from matching "example.com", while
        // "login.example.com" does match. A parent host never matches its subdomain entry.
        return entry == request || request.endsWith(".$entry")
    }

    // An empty submitted username counts as a match only when allowEmpty is set.
    private fun sameUsername(saved: String, submitted: String, allowEmpty: Boolean): Boolean =
        allowEmpty && submitted.isEmpty() || saved.equals(submitted, ignoreCase = true)

    /** An entry stored in the vault. */
    data class Saved(
        val entryId: String,
        val label: String,
        val url: String,
        val username: String,
        val password: String,
    )

    sealed class Offer {
        object Nothing : Offer()

        /** Offer to save; [verifiedSite] is false when no request host was known. */
        data class Save(val verifiedSite: Boolean) : Offer()
        data class Update(val candidates: List<Saved>) : Offer()

        /** The submitted credentials are already in the vault. */
        object AlreadyInVault : Offer()

        /**
         * The password matches a kept offer. [addUsername] is the submitted username when the kept
         * record has none, otherwise null.
         */
        data class AlreadyKept(
            val record: Kept,
            val addUsername: String?,
        ) : Offer()

        /** The password matches a kept offer whose stored username differs from the submitted one. */
        data class ReplaceKeptUsername(val record: Kept, val username: String) : Offer()
    }

    fun decide(
        submittedUsername: String,
        submittedPassword: String,
        requestHost: String?,
        filledEntryIds: List<String>,
        keptRecordId: String?,
        kept: List<Kept>,
        saved: List<Saved>,
        cacheRecent: Boolean,
    ): Offer {
        // Nothing to store when there is no password at all.
        if (submittedPassword.isEmpty()) return Offer.Nothing
        // Kept offers are looked up by record id and password first, then by password and site.
        val keptMatch = kept.firstOrNull { k -> k.recordId == keptRecordId && k.password == submittedPassword }
            ?: requestHost?.let { host ->
                kept.firstOrNull { k ->
                    k.password == submittedPassword &&
                        hostOf(k.url)?.let { sameSiteForFill(it, host) } == true
                }
            }
        if (keptMatch != null) {
            // An empty submitted username counts as matching the kept record.
            if (submittedUsername.isEmpty() || keptMatch.username.equals(submittedUsername, true)) {
                return Offer.AlreadyKept(keptMatch, addUsername = null)
            }
            return if (keptMatch.username.isEmpty()) {
                Offer.AlreadyKept(keptMatch, addUsername = submittedUsername)
            } else {
                Offer.ReplaceKeptUsername(keptMatch, submittedUsername)
            }
        }
        // Entries this fill supplied values to.
        val filled = saved.filter { filledEntryIds.contains(it.entryId) }
        // An empty submitted username matches any filled entry that has the same password.
        if (filled.any { it.password == submittedPassword && sameUsername(it.username, submittedUsername, true) }) {
            return Offer.AlreadyInVault
        }
        // Without a request host no site matching is possible, so only filled entries were
        // checked.
        val host = requestHost ?: return Offer.Save(verifiedSite = false)
        val siteEntries = saved.filter { hostOf(it.url)?.let { h -> sameSiteForFill(h, host) } == true }
        // Here an empty submitted username matches only entries whose username is also empty.
        val forUsername = siteEntries.filter { it.username.equals(submittedUsername, true) }
        if (forUsername.any { it.password == submittedPassword }) {
            // An exact site, username and password match is reported as already saved only when
            // cacheRecent is set; otherwise saving is offered.
            return if (cacheRecent) Offer.AlreadyInVault else Offer.Save(verifiedSite = true)
        }
        // Same username with a different password offers every such entry for update.
        if (forUsername.isNotEmpty()) return Offer.Update(forUsername)
        return Offer.Save(verifiedSite = true)
    }
}
