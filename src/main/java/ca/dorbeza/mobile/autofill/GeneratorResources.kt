package ca.dorbeza.mobile.autofill

import org.json.JSONObject

/**
 * Bundled generator data: the site-rule quirk table for sites without page-published
 * rules, and the wordlists keyed by language ("en" is the fallback).
 */
class GeneratorResources(
    private val quirks: Map<String, String>,
    private val wordlists: Map<String, List<String>>,
) {
    /** Walks from the full host to its parent domains: a.b.example -> b.example. */
    fun quirkFor(host: String?): String? {
        if (host == null) return null
        // The trailing dot is stripped so that "example.com." matches the "example.com" key.
        var candidate = host.lowercase().trimEnd('.')
        // A candidate without a dot is never looked up, so a bare TLD never matches. "a.b.example"
        // tries "a.b.example", then "b.example", then stops.
        while (candidate.contains('.')) {
            quirks[candidate]?.let { return it }
            candidate = candidate.substringAfter('.')
        }
        return null
    }

    /**
     * A null or unknown language falls back to "en". If there is no "en" list, the result is
     * empty.
     */
    fun wordlist(language: String?): List<String> =
        wordlists[language] ?: wordlists["en"] ?: emptyList()

    companion object {
        fun parse(json: String): GeneratorResources {
            val root = JSONObject(json)
            // getJSONObject throws JSONException when a section is missing.
            val quirksJson = root.getJSONObject("quirks")
            val quirks = quirksJson.keys().asSequence().associateWith { quirksJson.getString(it) }
            val wordlistsJson = root.getJSONObject("wordlists")
            val wordlists = wordlistsJson.keys().asSequence().associateWith { key ->
                val arr = wordlistsJson.getJSONArray(key)
                List(arr.length()) { arr.getString(it) }
            }
            return GeneratorResources(quirks, wordlists)
        }
    }
}
