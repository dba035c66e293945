/*
 * Turns parsed password rules into the character sets and numeric limits a password must meet. The
 * init block walks the rules once, building local values, then copies them into properties that
 * only this class can set. The parse function first runs a rule string through PasswordRulesParser
 * and then calls the constructor. The expand function maps character classes to concrete ASCII
 * sets plus a flag for non-ASCII characters. The relaxed function builds a copy that keeps only
 * what characters are allowed and the maximum length.
 */
package ca.dorbeza.mobile.autofill

class PasswordConstraints(
    rules: List<PasswordRule>,
    val source: PasswordRulesSource,
) {
    var allowed: Set<Char>
        private set
    var allowsUnicode: Boolean
        private set
    var required: List<Set<Char>>
        private set
    var minLength: Long?
        private set
    var maxLength: Long?
        private set
    var maxConsecutive: Long?
        private set
    var maxSequential: Long?
        private set

    /**
     * A character passes if an allowed rule listed it, or if an allowed unicode class set the flag
     * and its code is 0x80 or above; for example, 'é' (0xE9) passes only in the second case.
     */
    fun allows(c: Char): Boolean =
        allowed.contains(c) || (allowsUnicode && c.code >= 0x80)

    // Keeps only the allowed characters and the maximum length; other constraints are dropped.
    fun relaxed(): PasswordConstraints {
        // With an empty rule list, required is empty and every numeric limit is null, so only the
        // three fields copied next carry over.
        val relaxed = PasswordConstraints(emptyList(), source)
        relaxed.allowed = this.allowed
        relaxed.allowsUnicode = this.allowsUnicode
        relaxed.maxLength = this.maxLength
        return relaxed
    }

    init {
        val allowed = mutableSetOf<Char>()
        var allowsUnicode = false
        val required = mutableListOf<Set<Char>>()
        var minLength: Long? = null
        var maxLength: Long? = null
        var maxConsecutive: Long? = null
        var maxSequential: Long? = null

        // Rules apply in order: allowed and required accumulate, while min length, max length and
        // max sequential keep the last value seen. A rule whose name and value type don't pair up
        // is ignored.
        for (rule in rules) {
            val name = rule.name
            val value = rule.value
            when {
                name == PasswordRuleName.ALLOWED && value is PasswordRuleValue.Classes -> {
                    val (classes, unicode) = expand(value.classes)
                    allowed.addAll(classes)
                    allowsUnicode = allowsUnicode || unicode
                }
                name == PasswordRuleName.REQUIRED && value is PasswordRuleValue.Classes -> {
                    val set = expand(value.classes).first
                    // An empty expansion, such as one from an unknown class name, is not added as
                    // a requirement.
                    if (set.isNotEmpty()) required.add(set)
                }
                name == PasswordRuleName.MIN_LENGTH && value is PasswordRuleValue.IntegerValue ->
                    minLength = value.value
                name == PasswordRuleName.MAX_LENGTH && value is PasswordRuleValue.IntegerValue ->
                    maxLength = value.value
                (name == PasswordRuleName.MAX_CONSECUTIVE || name == PasswordRuleName.MAX_REPEATING) &&
                        value is PasswordRuleValue.IntegerValue -> {
                    val currentValue = value.value
                    val existing = maxConsecutive
                    // Both rule names share one limit, and the smaller value wins; max-consecutive
                    // 3 followed by max-repeating 2 leaves 2.
                    maxConsecutive = if (existing == null || currentValue < existing) currentValue else existing
                }
                name == PasswordRuleName.MAX_SEQUENTIAL && value is PasswordRuleValue.IntegerValue ->
                    maxSequential = value.value
            }
        }

        this.allowed = allowed
        this.allowsUnicode = allowsUnicode
        this.required = required
        this.minLength = minLength
        this.maxLength = maxLength
        this.maxConsecutive = maxConsecutive
        this.maxSequential = maxSequential
    }

    companion object {
        fun parse(rules: String, source: PasswordRulesSource): PasswordConstraints {
            val parsedRules = PasswordRulesParser.parse(rules)
            return PasswordConstraints(parsedRules, source)
        }

        /**
         * Returns the union of every class's characters and whether any named class was "unicode";
         * names not matched below add nothing.
         */
        private fun expand(classes: List<PasswordCharacterClass>): Pair<Set<Char>, Boolean> {
            val chars = mutableSetOf<Char>()
            var unicode = false

            for (characterClass in classes) {
                when (characterClass) {
                    is PasswordCharacterClass.Custom -> chars.addAll(characterClass.characters)
                    is PasswordCharacterClass.Named -> {
                        when (characterClass.name) {
                            "upper" -> chars.addAll('A'..'Z')
                            "lower" -> chars.addAll('a'..'z')
                            "digit" -> chars.addAll('0'..'9')
                            "special" -> {
                                // Together, these four ranges cover printable ASCII without digits
                                // or letters.
                                chars.addAll(' '..'/')
                                chars.addAll(':'..'@')
                                chars.addAll('['..'`')
                                chars.addAll('{'..'~')
                            }
                            "ascii-printable" -> chars.addAll(' '..'~')
                            "unicode" -> {
                                // Adds all printable ASCII and sets the flag that lets allows()
                                // accept codes 0x80 and above.
                                chars.addAll(' '..'~')
                                unicode = true
                            }
                        }
                    }
                }
            }

            return chars to unicode
        }
    }
}
