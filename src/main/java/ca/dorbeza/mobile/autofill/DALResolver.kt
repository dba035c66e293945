package ca.dorbeza.mobile.autofill

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Digital Asset Links resolver — domain → app packages and cert fingerprints, via CDN or relay fallback.
 *
 * Two-path resolution:
 *  1. CDN fetch: when [dalCdnUrl] is set, fetches JSON from {cdnUrl}/dal/{domain}
 *  2. Relay fallback: batch POST to /api/v1/autofill/resolve-dal-batch (up to 200 domains per request)
 *
 * Cache format v2: domain-keyed JSON under [FORWARD_KEY] in [PREFS_NAME].
 * Reverse index (package → domains) under [INDEX_KEY] in [INDEX_PREFS_NAME]. Legacy v1 caches
 * are deleted once per process on the first background sync.
 */
object DALResolver {
    private const val TAG = "DALResolver"

    // Forward cache: domain → entries
    private const val PREFS_NAME = "dorbeza_dal_cache_v2"
    private const val FORWARD_KEY = "forward"

    // Reverse index: package → domain → fingerprints
    private const val INDEX_PREFS_NAME = "dorbeza_dal_index_v2"
    private const val INDEX_KEY = "index"

    private const val CONFIG_PREFS_NAME = "dorbeza_dal_config"
    private const val CDN_URL_KEY = "cdn_url"

    private const val FETCH_TIMEOUT_MS = 5_000
    /**
     * Batch replies cover up to 200 domains, hence a longer read timeout than the per-domain CDN
     * fetch.
     */
    private const val BATCH_READ_TIMEOUT_MS = 30_000
    /**
     * Relay chunk size. Also used as the per-request domain count in resolveViaRelay.
     */
    private const val BATCH_SIZE = 200
    private const val DAL_CDN_CONCURRENCY = 6
    private const val CLIENT_HEADER = "X-Dorbeza-Client"
    private const val CLIENT_HEADER_VALUE = "VendorMobile/1.0"

    /** CDN base URL; when set, background syncs use the CDN instead of the relay. */
    @Volatile var dalCdnUrl: String? = null

    /** Bearer token for the relay fallback. */
    @Volatile var authToken: String? = null

    /** API base URL for the relay endpoint. */
    @Volatile var apiBaseUrl: String = "https://api.vendor.example"

    /** One-shot live DAL answers not (yet) in the persisted forward cache. */
    private val liveAnswers =
        ConcurrentHashMap<String, List<Pair<String, List<String>>>>()

    /** Set once the legacy v1 prefs have been deleted in this process. */
    @Volatile private var legacyPurged = false

    data class DALEntry(
        val packageName: String,
        val sha256CertFingerprints: List<String>
    )

    fun getDeclaredDomainsForPackage(context: Context, packageName: String): Map<String, List<String>>? {
        /**
         * This returns null both when the index is absent or unreadable and when the package has
         * no entry.
         */
        val index = loadIndex(context) ?: return null
        return index[packageName]
    }

    fun persistCdnUrl(context: Context, url: String?) {
        val prefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE)
        // A blank URL removes the key, so appsFor treats it as unset.
        if (url.isNullOrBlank()) prefs.edit().remove(CDN_URL_KEY).apply()
        else prefs.edit().putString(CDN_URL_KEY, url).apply()
    }

    // =========================================================================
    // CDN-backed DAL resolution
    // =========================================================================

    /**
     * One-shot lookup:
     * 1. cache hit (returns immediately);
     * 2. on a miss, and only when a trusted CDN URL is persisted, one CDN fetch per
     *    PasskeyPolicy.dalDomains candidate; the first domain answering wins and is
     *    memoised in [liveAnswers].
     * Returns null when nothing answers; network or CDN failure falls through to null.
     * Nothing is written to the persisted cache.
     */
    fun appsFor(context: Context, rpId: String): List<Pair<String, List<String>>>? {
        cachedAppsFor(context, rpId)?.let { return it }
        // This reads the persisted URL, not dalCdnUrl. With no URL accepted by trustedCdnUrl, a
        // cache miss never reaches the network.
        val cdnUrl = PasskeyPolicy.trustedCdnUrl(
            context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(CDN_URL_KEY, null)
        ) ?: return null
        // The order returned by dalDomains sets precedence. The first domain with a non-null
        // answer is used.
        for (domain in PasskeyPolicy.dalDomains(rpId)) {
            // Any exception, non-200 reply or bad JSON becomes null, so the loop moves on to the
            // next candidate.
            val entries = runCatching { fetchDomainViaCdn(cdnUrl, domain) }.getOrNull()
            val live = entries?.map { it.packageName to it.sha256CertFingerprints }
                ?: continue
            // Live answers live until clearCache and are never written to prefs.
            liveAnswers[domain] = live
            return live
        }
        return null
    }

    /** Cache-only variant of [appsFor] (no network). */
    fun cachedAppsFor(context: Context, rpId: String): List<Pair<String, List<String>>>? {
        val fwd = loadForward(context)
        for (domain in PasskeyPolicy.dalDomains(rpId)) {
            // For each candidate in order, a persisted answer beats a live one for that domain. A
            // live answer for an earlier candidate still beats a persisted answer for a later one.
            val cached = fwd[domain]?.map { it.packageName to it.sha256CertFingerprints }
            if (cached != null) return cached
            liveAnswers[domain]?.let { return it }
        }
        return null
    }

    fun clearCache(context: Context) {
        try {
            forwardPrefs(context).clear()
            indexPrefs(context).clear()
            liveAnswers.clear()
        } catch (e: Exception) {
            Log.d(TAG, "Failed to clear DAL cache")
        }
    }

    fun resolveDomainsInBackground(context: Context, domains: List<String>) {
        // Input is lowercased and deduplicated, so cache keys and the eviction set compare
        // case-insensitively.
        val normalized = domains.map { it.lowercase() }.distinct()
        if (normalized.isEmpty()) return

        // The volatile field is read once so the check and the fetch use the same URL.
        val cdnUrl = dalCdnUrl
        val batchResults = if (!cdnUrl.isNullOrBlank()) {
            // CDN path — concurrent bounded fetches
            resolveViaCdn(cdnUrl, normalized)
        } else {
            // Relay path — batched calls
            resolveViaRelay(normalized)
        }

        // One-time purge of legacy v1 prefs (both purged together, at most once per process).
        purgeLegacyV1(context)

        // Merge into the persisted FORWARD cache on read → update → write. Evicted domains
        // are removed; a fetch that failed (absent from batchResults) or returned no apps
        // leaves the corresponding prior answer untouched.
        val updated = loadForward(context).toMutableMap()
        var changed = false

        // Drop cached domains outside the requested set.
        val requested = normalized.toHashSet()
        // Eviction runs even when every fetch failed or no auth token is set. Each sync's list is
        // treated as the complete domain set, so a domain not passed in is dropped from the cache.
        val iterator = updated.keys.iterator()
        while (iterator.hasNext()) {
            if (requested.contains(iterator.next())) continue
            iterator.remove()
            changed = true
        }

        for ((domain, entries) in batchResults) {
            val priorEntries = updated[domain]
            // An empty answer never overwrites a non-empty prior answer.
            if (entries.isEmpty() && priorEntries?.isNotEmpty() == true) continue
            // sameEntries ignores order, so a reordered but equal answer causes no write.
            if (priorEntries != null && sameEntries(priorEntries, entries)) continue
            updated[domain] = entries
            changed = true
        }

        // The index is rebuilt from the whole forward map so the two stores describe the same
        // data. They are skipped together when nothing changed.
        if (changed) {
            saveForward(context, updated)
            saveIndex(context, buildReverseIndex(updated))
        }
        Log.i(TAG, "sync: domains=${normalized.size} resolved=${batchResults.size} changed=$changed writes=${if (changed) 2 else 0}")
    }

    /**
     * Concurrent bounded CDN fetches with concurrency [DAL_CDN_CONCURRENCY]. One failed
     * fetch does not fail the batch — that domain is absent from the result.
     */
    private fun resolveViaCdn(cdnBaseUrl: String, domains: List<String>): Map<String, List<DALEntry>> {
        // The pool size is never zero, because an empty list returned early. For example, 3
        // domains give 3 threads and 40 give 6.
        val pool = Executors.newFixedThreadPool(minOf(DAL_CDN_CONCURRENCY, domains.size))
        return try {
            val futures = domains.map { domain ->
                pool.submit<Pair<String, List<DALEntry>?>> {
                    // Exceptions are caught inside the task, so a single bad domain yields null
                    // instead of failing future.get for the batch.
                    try {
                        Pair(domain, fetchDomainViaCdn(cdnBaseUrl, domain))
                    } catch (e: Exception) {
                        Pair(domain, null)
                    }
                }
            }
            val results = HashMap<String, List<DALEntry>>()
            futures.forEach { future ->
                try {
                    val (domain, entries) = future.get()
                    if (entries != null) {
                        results[domain] = entries
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "DAL CDN fetch task failed")
                }
            }
            results
        } finally {
            // Every future has been awaited above, so shutdown only releases idle threads.
            pool.shutdown()
        }
    }

    // =========================================================================
    // Relay fallback (used when no CDN URL is configured)
    // =========================================================================

    /**
     * Resolve domains via the autofill relay in batches of [BATCH_SIZE].
     * POST /api/v1/autofill/resolve-dal-batch with {domains: [...]}.
     * Returns an empty map when [authToken] is not set.
     */
    private fun resolveViaRelay(domains: List<String>): Map<String, List<DALEntry>> {
        // Without a token nothing is fetched, but the caller still applies eviction.
        val token = authToken ?: return emptyMap()
        val results = HashMap<String, List<DALEntry>>()

        // For example, 450 domains become chunks of 200, 200 and 50. A failed chunk loses only its
        // own domains.
        domains.chunked(BATCH_SIZE).forEach { chunk ->
            try {
                val batchResults = fetchBatchViaRelay(chunk, token)
                results.putAll(batchResults)
            } catch (e: Exception) {
                Log.d(TAG, "DAL batch relay fetch failed")
            }
        }

        return results
    }

    /**
     * POST chunk of domains to the relay endpoint; returns domain → entries.
     */
    private fun fetchBatchViaRelay(domains: List<String>, token: String): Map<String, List<DALEntry>> {
        val conn = URL("$apiBaseUrl/api/v1/autofill/resolve-dal-batch")
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = FETCH_TIMEOUT_MS
            conn.readTimeout = BATCH_READ_TIMEOUT_MS
            // Redirects are not followed. A 3xx reply fails the 200 check and is handled like any
            // other failure.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.doOutput = true

            val body = JSONObject().apply {
                put("domains", JSONArray(domains))
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            // A non-200 reply leaves the whole chunk absent, so those domains keep their prior
            // answers.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return emptyMap()

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            val resultsArray = json.optJSONArray("results") ?: return emptyMap()

            val map = HashMap<String, List<DALEntry>>(resultsArray.length())
            for (i in 0 until resultsArray.length()) {
                val result = resultsArray.getJSONObject(i)
                // Results without a domain cannot be keyed and are skipped.
                val domain = result.optString("domain").takeIf { it.isNotEmpty() } ?: continue
                // A result without "apps" maps to an empty list. Per the merge rule, that cannot
                // replace a non-empty prior answer.
                val appsArray = result.optJSONArray("apps") ?: JSONArray()
                // Keys are lowercased to match the normalized request set. Otherwise the eviction
                // pass would drop them on the next sync.
                map[domain.lowercase()] = parseRelayEntries(appsArray)
            }
            return map
        } finally {
            conn.disconnect()
        }
    }

    // =========================================================================
    // CDN fetch
    // =========================================================================

    private fun fetchDomainViaCdn(cdnBaseUrl: String, domain: String): List<DALEntry>? {
        val conn = URL("$cdnBaseUrl/dal/$domain")
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = FETCH_TIMEOUT_MS
            conn.readTimeout = FETCH_TIMEOUT_MS
            // As with the relay, a 3xx is not followed and yields null.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty(CLIENT_HEADER, CLIENT_HEADER_VALUE)

            // Null marks a failed fetch. Callers leave the domain out of results, so its prior
            // cache answer is kept.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null

            // CDN returns JSON {"apps": [{"pkg": "...", "fps": [...]}, ...]}
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            // A 200 without "apps" counts as an answer with no apps, not a failure. In appsFor an
            // empty list still wins and is memoised, unlike null.
            val appsArray = json.optJSONArray("apps") ?: return emptyList()
            return parseRelayEntries(appsArray)
        } finally {
            conn.disconnect()
        }
    }

    // =========================================================================
    // Cache helpers
    // =========================================================================

    private fun forwardPrefs(context: Context) =
        EncryptedPrefs.create(context, PREFS_NAME, KeystoreCrypto.DAL)

    private fun indexPrefs(context: Context) =
        EncryptedPrefs.create(context, INDEX_PREFS_NAME, KeystoreCrypto.DAL)

    /**
     * Read [FORWARD_KEY] → domain-keyed forward map.
     * Returns an empty map when absent or unreadable.
     */
    private fun loadForward(context: Context): Map<String, List<DALEntry>> {
        val json = forwardPrefs(context)
            .getString(FORWARD_KEY, null) ?: return emptyMap()
        return try {
            // A missing "domains" key throws and is handled as an unreadable cache.
            val domainsObj = JSONObject(json).getJSONObject("domains")
            HashMap<String, List<DALEntry>>(domainsObj.length()).apply {
                val iter = domainsObj.keys()
                while (iter.hasNext()) {
                    val domain = iter.next()
                    val entriesArray = domainsObj.getJSONArray(domain)
                    this[domain] = parseEntries(entriesArray)
                }
            }
        } catch (e: Exception) {
            // A corrupt cache reads as empty. The next sync that resolves anything overwrites it.
            Log.d(TAG, "DAL forward cache unreadable, treating as empty")
            emptyMap()
        }
    }

    /** Read [INDEX_KEY] → reverse index. Returns null when absent or unreadable. */
    private fun loadIndex(context: Context): Map<String, Map<String, List<String>>>? {
        // Unlike loadForward, absence is reported as null, and getDeclaredDomainsForPackage passes
        // that on.
        val json = indexPrefs(context)
            .getString(INDEX_KEY, null) ?: return null
        return try {
            val pkgsObj = JSONObject(json).getJSONObject("packages")
            HashMap<String, Map<String, List<String>>>(pkgsObj.length()).apply {
                val iter = pkgsObj.keys()
                while (iter.hasNext()) {
                    val pkg = iter.next()
                    val domObj = pkgsObj.getJSONObject(pkg)
                    val domains = HashMap<String, List<String>>(domObj.length()).apply {
                        val iter2 = domObj.keys()
                        while (iter2.hasNext()) {
                            val domain = iter2.next()
                            val fps = domObj.getJSONArray(domain)
                            this[domain] = ArrayList<String>(fps.length()).apply {
                                for (j in 0 until fps.length()) this.add(fps.getString(j))
                            }
                        }
                    }
                    this[pkg] = domains
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "DAL index unreadable, treating as absent")
            null
        }
    }

    /**
     * Invert [entries] into the reverse index: pkg → {domain: [fp...]}.
     * One domain per (pkg, domain) — the last DALEntry wins on collision.
     */
    private fun buildReverseIndex(entries: Map<String, List<DALEntry>>): Map<String, Map<String, List<String>>> {
        val index = HashMap<String, MutableMap<String, List<String>>>()
        for ((domain, domainEntries) in entries) {
            for (entry in domainEntries) {
                // If one domain lists the same package twice, the later entry's fingerprints
                // replace the earlier ones.
                index.getOrPut(entry.packageName) { HashMap() }[domain] = entry.sha256CertFingerprints
            }
        }
        return index
    }

    /** Parse a cached entries array: {packageName: "...", fingerprints: [...]}. */
    private fun parseEntries(entriesArray: JSONArray): List<DALEntry> {
        val entries = ArrayList<DALEntry>()
        for (j in 0 until entriesArray.length()) {
            val e = entriesArray.getJSONObject(j)
            val fps = ArrayList<String>().apply {
                val fingerprintsArr = e.getJSONArray("fingerprints")
                for (k in 0 until fingerprintsArr.length()) this.add(fingerprintsArr.getString(k))
            }
            entries.add(DALEntry(e.getString("packageName"), fps))
        }
        return entries
    }

    /** Parse a relay or CDN apps array: {pkg: "...", fps: [...]}. Entries without a package are skipped. */
    private fun parseRelayEntries(appsArray: JSONArray): List<DALEntry> {
        val entries = ArrayList<DALEntry>()
        for (j in 0 until appsArray.length()) {
            val entry = appsArray.getJSONObject(j)
            // optString gives "" for a missing key, so entries without a package are skipped.
            val pkg = entry.optString("pkg").takeIf { it.isNotEmpty() } ?: continue
            val fps = ArrayList<String>()
            entry.optJSONArray("fps")?.let {
                for (k in 0 until it.length()) fps.add(it.getString(k))
            }
            entries.add(DALEntry(pkg, fps))
        }
        return entries
    }

    private fun sameEntries(a: List<DALEntry>, b: List<DALEntry>): Boolean {
        if (a.size != b.size) return false
        // Fingerprints are sorted inside each entry and entries are sorted by package, so ordering
        // differences compare equal.
        val aSorted = a.map { it.packageName to it.sha256CertFingerprints.sorted() }.sortedBy { it.first }
        val bSorted = b.map { it.packageName to it.sha256CertFingerprints.sorted() }.sortedBy { it.first }
        return aSorted == bSorted
    }

    /** Serialize [forward] to JSON and store it under [FORWARD_KEY]. */
    private fun saveForward(context: Context, forward: Map<String, List<DALEntry>>) {
        val domainsObj = JSONObject()
        for ((domain, domainEntries) in forward) {
            val entriesArray = JSONArray()
            for (entry in domainEntries) {
                entriesArray.put(JSONObject().apply {
                    put("packageName", entry.packageName)
                    put("fingerprints", JSONArray(entry.sha256CertFingerprints))
                })
            }
            domainsObj.put(domain, entriesArray)
        }
        val forwardJson = JSONObject().apply { put("domains", domainsObj) }.toString()
        // Write failures are only logged. If the forward write succeeds and the index write fails,
        // the two stay out of step until the next sync that changes something.
        try {
            forwardPrefs(context).putString(FORWARD_KEY, forwardJson)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to write DAL forward cache")
        }
    }

    /** Serialize [index] to JSON and store it under [INDEX_KEY]. */
    private fun saveIndex(context: Context, index: Map<String, Map<String, List<String>>>) {
        val pkgsObj = JSONObject()
        for ((pkg, domObj) in index) {
            val domainsObj = JSONObject()
            for ((domain, fps) in domObj) {
                domainsObj.put(domain, JSONArray(fps))
            }
            pkgsObj.put(pkg, domainsObj)
        }
        val indexJson = JSONObject().apply { put("packages", pkgsObj) }.toString()
        try {
            indexPrefs(context).putString(INDEX_KEY, indexJson)
        } catch (e: Exception) {
            Log.d(TAG, "Failed to write DAL index")
        }
    }

    /**
     * Delete the legacy v1 prefs files "dorbeza_dal_cache" and "dorbeza_dal_index"
     * (at most once per process).
     */
    private fun purgeLegacyV1(context: Context) {
        // The flag is set before the attempt, so a failed purge is not retried in this process.
        if (legacyPurged) return
        legacyPurged = true
        try {
            context.deleteSharedPreferences("dorbeza_dal_cache")
            context.deleteSharedPreferences("dorbeza_dal_index")
        } catch (e: Exception) {
            Log.d(TAG, "Legacy DAL prefs purge failed")
        }
    }
}
