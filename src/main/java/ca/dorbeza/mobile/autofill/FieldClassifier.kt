package ca.dorbeza.mobile.autofill

/**
 * Classifies a field into [FieldType] from its heuristic signals.
 *
 * Signal strength (strongest first): autofillHints, inputType classes/variations,
 * HTML attributes (type/name), idEntry, hintText.
 */
object FieldClassifier {
    /**
     * Compared after trimming, so a 1024-character rule string is kept and a 1025-character one is
     * dropped.
     */
    private const val MAX_RULES_LENGTH = 1024

    private const val TYPE_CLASS_TEXT = 0x0001

    /**
     * The low four bits hold the class. For example, 0x00E1 has class 0x1 (text) and variation
     * 0x00E0 (web password).
     */
    private const val TYPE_MASK_CLASS = 0x000F

    private const val TYPE_MASK_VARIATION = 0x0FF0

    private const val VARIATION_EMAIL_ADDRESS = 0x0020

    private const val VARIATION_PASSWORD = 0x0080

    private const val VARIATION_VISIBLE_PASSWORD = 0x0090

    private const val VARIATION_WEB_EMAIL_ADDRESS = 0x00D0

    private const val VARIATION_WEB_PASSWORD = 0x00E0

    // Autofill hint strings; "new-password" and "current-password" are matched as raw strings.
    private const val HINT_EMAIL = "emailAddress"
    private const val HINT_PASSWORD = "password"
    private const val HINT_USERNAME = "username"

    private val USERNAME_PATTERNS = listOf(
        "username", "user_name", "user_login", "login_name", "loginid", "userid",
    )
    private val PASSWORD_PATTERNS = listOf(
        "password", "passwd", "pass_word", "login_password", "pwd",
    )
    private val EMAIL_PATTERNS = listOf(
        "email", "email_address", "user_email", "emailaddress",
    )

    /**
     * Returns the classified [FieldType] for the given [signals], or `null`
     * if no type can be determined.
     */
    fun type(signals: FieldSignals): FieldType? {
        // Autofill hints are trusted first.
        for (hint in signals.autofillHints) {
            // Matching is exact and case-sensitive. The first recognized hint in list order wins,
            // and unrecognized hints are skipped.
            when (hint) {
                HINT_EMAIL -> return FieldType.EMAIL
                HINT_USERNAME -> return FieldType.USERNAME
                "new-password", "current-password", HINT_PASSWORD -> return FieldType.PASSWORD
            }
        }

        // InputType class/variation lookup.
        if (signals.inputType and TYPE_MASK_CLASS == TYPE_CLASS_TEXT) {
            // Only reached for the text class, so a variation value under any other class is
            // ignored.
            when (signals.inputType and TYPE_MASK_VARIATION) {
                VARIATION_EMAIL_ADDRESS -> return FieldType.EMAIL
                VARIATION_PASSWORD, VARIATION_VISIBLE_PASSWORD -> return FieldType.PASSWORD
                VARIATION_WEB_EMAIL_ADDRESS -> return FieldType.EMAIL
                VARIATION_WEB_PASSWORD -> return FieldType.PASSWORD
            }
        }

        // HTML attribute lookup.
        val htmlAttributes = signals.htmlAttributes
        // A "text" field whose name matches no username pattern falls through to the keyword
        // lookup below.
        when (attribute(htmlAttributes, "type")?.lowercase()) {
            "password" -> return FieldType.PASSWORD
            "email" -> return FieldType.EMAIL
            "text" -> {
                val name = attribute(htmlAttributes, "name")?.lowercase()
                // Substring match, so a name like "my_username_field" counts. Only username
                // patterns are checked here.
                if (name != null && USERNAME_PATTERNS.any { name.contains(it) }) {
                    return FieldType.USERNAME
                }
            }
        }

        // Keyword substring lookup for ID entry and hint text.
        // Checks password before username before email; first match wins.
        for (text in listOfNotNull(signals.idEntry?.lowercase(), signals.hintText?.lowercase())) {
            // Order matters because the pattern lists overlap in spirit, e.g. "user_password"
            // matches here first. idEntry is fully checked before hintText, so an idEntry match
            // beats any hintText match.
            if (PASSWORD_PATTERNS.any { text.contains(it) }) {
                return FieldType.PASSWORD
            }
            if (USERNAME_PATTERNS.any { text.contains(it) }) {
                return FieldType.USERNAME
            }
            if (EMAIL_PATTERNS.any { text.contains(it) }) {
                return FieldType.EMAIL
            }
        }
        // Also reached for default signals, where everything is empty or zero.
        return null
    }

    /**
     * Returns the normalized set of autocomplete/autofill hints that apply to
     * [signals], or an empty set if none are present.
     *
     * Sources (merged and deduplicated):
     * - [FieldSignals.autofillHints] — each element is lowercased as-is.
     * - The `autocomplete` HTML attribute — split on spaces/tabs/newlines, each token lowercased.
     */
    fun autocomplete(signals: FieldSignals): Set<String> {
        // Keeps insertion order: autofillHints first, then attribute tokens. Hint "Username" and
        // attribute "username email" give {username, email}.
        val hints = linkedSetOf<String>()
        for (hint in signals.autofillHints) {
            hints.add(hint.lowercase())
        }
        val acAttr = attribute(signals.htmlAttributes, "autocomplete")
        if (acAttr != null) {
            // Consecutive separators yield empty tokens, which are dropped. Carriage returns are
            // not separators.
            val tokens = acAttr.lowercase()
                .split(' ', '\t', '\n')
                .filter { it.isNotEmpty() }
            hints.addAll(tokens)
        }
        return hints
    }

    /**
     * Classifies [signals] and, if a [FieldType] can be determined, pairs it with the autocomplete
     * hints and the password rules.
     *
     * Returns `null` if the field cannot be classified.
     *
     * @param id caller-supplied field identifier.
     */
    internal fun <Id> classify(id: Id, signals: FieldSignals): ClassifiedField<Id>? {
        val type = type(signals) ?: return null
        return ClassifiedField(
            id = id,
            type = type,
            autocomplete = autocomplete(signals),
            // Only password-type fields carry the password-requirements policy (if any).
            passwordRules = if (type == FieldType.PASSWORD) passwordRules(signals) else null,
            frameDomain = signals.frameDomain,
        )
    }

    /**
     * Returns the trimmed `passwordrules` attribute value, or `null` if absent,
     * blank or longer than [MAX_RULES_LENGTH].
     */
    fun passwordRules(signals: FieldSignals): String? =
        attribute(
            signals.htmlAttributes,
            "passwordrules",
        )?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_RULES_LENGTH }

    /**
     * Returns the value of the first attribute named [name] (case-insensitive)
     * in [attrs], or `null` if absent.
     */
    private fun attribute(
        attrs: List<Pair<String, String>>,
        name: String,
    ): String? =
        attrs.firstOrNull {
            // Duplicate attributes resolve to the first one. "TYPE" matches "type".
            it.first.equals(name, ignoreCase = true)
        }?.second
}
