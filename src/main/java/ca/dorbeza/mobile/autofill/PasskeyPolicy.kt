package ca.dorbeza.mobile.autofill


/**
 * Pure decision logic behind the passkey activities such as
 * [PasskeyGetActivity]: everything that can be decided about a caller, an
 * RP ID, and a certificate set without touching an Android `Context`.
 */
object PasskeyPolicy {

    /** This app's own package. */
    private const val OWN_PACKAGE = "ca.dorbeza.mobile"

    /** The app's own RP domains; their subdomains count as well. */
    private val OWN_RP_DOMAINS = listOf("vaultapp.example", "vaultapp-local.example")

    /** One DNS label: lowercase alphanumerics with interior hyphens, at most 63 chars. */
    private val LABEL = Regex("""[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?""")

    /**
     * Normalizes an RP ID for comparison: trimmed, case-insensitive, with an
     * optional trailing dot stripped (`Example.COM.` is the same as
     * `example.com`).
     */
    private fun normalized(rpId: String) = rpId.trim().lowercase().removeSuffix(".")

    /**
     * Signing-certificate match. A multi-signer caller needs every one of its
     * hashes in the declared set; a single-signer caller is trusted if any of
     * its hashes is present. A caller without hashes never matches.
     */
    fun certificatesMatch(
        caller: List<String>,
        multipleSigners: Boolean,
        declared: List<String>,
    ): Boolean {
        if (caller.isEmpty()) return false
        val declaredHashes = declared.map { it.uppercase() }.toSet()
        val signerHashes = caller.map { it.uppercase() }
        return if (multipleSigners) {
            signerHashes.all { it in declaredHashes }
        } else {
            signerHashes.any { it in declaredHashes }
        }
    }

    /**
     * Whether an RP ID, once normalized, is a DNS hostname: at most 253
     * characters, at least two labels, each made of lowercase alphanumerics
     * and interior hyphens (no leading or trailing hyphen).
     */
    fun isHostname(rpId: String): Boolean {
        val id = normalized(rpId)
        return id.length <= 253 && id.split('.').let { labels ->
            labels.size >= 2 &&
                labels.all { it.matches(LABEL) } &&
                // An all-digit final label means an IP literal or a numeric
                // dotted string, not a hostname.
                !labels.last().all(Char::isDigit)
        }
    }

    /**
     * Whether the caller is this app itself (exactly its own package), or
     * [rpId] is one of the app's own RP domains or a subdomain of one.
     */
    fun isOwnAccount(rpId: String?, callingPackage: String?): Boolean {
        if (callingPackage == OWN_PACKAGE) {
            return true
        }
        if (rpId == null) return false
        val id = normalized(rpId)
        return OWN_RP_DOMAINS.any { id == it || id.endsWith(".$it") }
    }

    /**
     * Whether the calling package appears among the declared
     * `<package, certificate fingerprints>` pairs with a non-empty fingerprint
     * list that [certMatches] accepts. The certificate comparison is supplied
     * by the caller because only that side touches Android certificates.
     */
    fun linkedApp(
        declared: List<Pair<String, List<String>>>,
        callingPackage: String,
        certMatches: (List<String>) -> Boolean,
    ): Boolean {
        if (declared.isEmpty()) return false
        return declared.any { (pkg, declaredFps) ->
            pkg == callingPackage && declaredFps.isNotEmpty() && certMatches(declaredFps)
        }
    }

    /**
     * The Digital Asset Links domains to check for an RP ID, most specific
     * first: the ID itself, then each parent domain down to two labels. An RP
     * ID that is not a hostname yields nothing.
     */
    fun dalDomains(rpId: String): List<String> {
        val id = normalized(rpId)
        if (!isHostname(id)) return emptyList()
        val labels = id.split('.')
        return (0..labels.size - 2).map { drop -> labels.drop(drop).joinToString(".") }
    }

    /**
     * Caps a display string at 1024 UTF-16 chars, dropping a trailing high
     * surrogate so the cut never splits a surrogate pair.
     */
    fun displayField(value: String): String {
        if (value.length <= 1024) return value
        val cut = value.take(1024)
        return if (Character.isHighSurrogate(cut.last())) cut.dropLast(1) else cut
    }

    /**
     * Whether an RP ID is a hostname that is already in normalized form
     * (trimmed, lowercase, no trailing dot).
     */
    fun isCanonicalRpId(rpId: String): Boolean =
        isHostname(rpId) && rpId == normalized(rpId)

    /**
     * Whether the host of an https [origin] denotes the [rpId]'s own domain:
     * case-insensitive, an optional trailing dot on either side stripped,
     * EXACT match or a true subdomain (`.$rpId` suffix). Non-https origins and
     * hosts carrying user info never match.
     */
    fun rpIdMatchesOrigin(rpId: String, origin: String): Boolean {
        val host = origin.lowercase().removePrefix("https://")
            .takeIf { it.length < origin.length }?.substringBefore('/')
            ?.takeIf { '@' !in it }?.substringBefore(':')?.removeSuffix(".") ?: return false
        val id = normalized(rpId)
        return isHostname(id) && (host == id || host.endsWith(".$id"))
    }

    /**
     * Validates a persisted CDN override. It accepts only HTTPS URLs whose
     * host is one of the app's own RP domains or a subdomain of one, with no
     * path, user info, query or fragment, and returns the value without a
     * trailing slash.
     */
    fun trustedCdnUrl(value: String?): String? {
        val url = value?.trim()?.removeSuffix("/") ?: return null
        if (!url.startsWith("https://")) return null
        val authority = url.removePrefix("https://")
        if ('/' in authority || '@' in authority || '?' in authority || '#' in authority) return null

        val host = authority.substringBefore(':').lowercase()
        return url.takeIf { OWN_RP_DOMAINS.any { domain -> host == domain || host.endsWith(".$domain") } }
    }

    sealed class ClientData {
        /** A client data hash supplied with the request. */
        class BrowserHash(val hash: ByteArray) : ClientData()

        /** An origin from which collectedClientDataJSON is assembled. */
        data class Json(val origin: String) : ClientData()

        /** No safe clientDataHash and no verified origin to build one from -- fail closed. */
        object Refused : ClientData()
    }

    /**
     * Which client-data form to present for this caller and request. A
     * privileged origin gets [ClientData.BrowserHash] with a 32-byte request
     * hash, [ClientData.Json] without one, and is refused with any other hash.
     * Otherwise an app origin gets [ClientData.Json]; no origin is refused.
     */
    fun clientData(
        privilegedOrigin: String?,
        requestHash: ByteArray?,
        appOrigin: String?,
    ): ClientData {
        return when {
            privilegedOrigin != null && requestHash != null && requestHash.size == 32 ->
                ClientData.BrowserHash(requestHash)
            privilegedOrigin != null && requestHash == null -> ClientData.Json(privilegedOrigin)
            privilegedOrigin != null -> ClientData.Refused
            appOrigin != null -> ClientData.Json(appOrigin)
            else -> ClientData.Refused
        }
    }
}
