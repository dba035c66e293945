package ca.dorbeza.mobile.autofill

/**
 * Package-name-to-entry scoring. Tokens come from the host part of the stored URL and
 * the entry label, minus short and TLD-ish noise tokens. Exact token matches score 10;
 * substring matches between tokens of at least 4 chars score 4.
 */
object HeuristicMatcher {

    /** Score of one exact token match. */
    const val MATCH_THRESHOLD = 10

    private val IGNORED_TOKENS = setOf(
        "com", "org", "net", "io", "co", "ca", "app", "apps", "android", "www",
        "dev", "me", "us", "the", "inc", "ltd",
    )

    /**
     * "com.example.app" yields ["example"]. Tokens shorter than 3 characters and tokens in
     * IGNORED_TOKENS are dropped.
     */
    private fun tokenize(value: String): List<String> =
        value.lowercase()
            .split('.', '-', '_', ' ', '/', ':')
            .map { it.trim() }
            .filter { it.length >= 3 && it !in IGNORED_TOKENS }

    private fun entryTokens(entry: CacheEntry): List<String> {
        val tokens = mutableListOf<String>()
        val hostless = entry.url.lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore(':')
        tokens += tokenize(hostless)
        tokens += tokenize(entry.label)
        // Deduplicating means a token found in both the URL and the label scores only once per
        // package token.
        return tokens.distinct()
    }

    fun score(packageName: String, entry: CacheEntry): Int {
        val packageTokens = tokenize(packageName)
        val entryTokens = entryTokens(entry)
        if (packageTokens.isEmpty() || entryTokens.isEmpty()) return 0
        var score = 0
        for (pt in packageTokens) {
            for (et in entryTokens) {
                when {
                    pt == et -> score += 10
                    // "mail" against "gmail" scores 4. The substring rule needs both tokens to be
                    // at least 4 characters long.
                    pt.length >= 4 && et.length >= 4 && (pt.contains(et) || et.contains(pt)) -> score += 4
                }
            }
        }
        return score
    }
}
