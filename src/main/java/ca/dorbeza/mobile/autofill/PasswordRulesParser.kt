/*
 * Turns a passwordrules string into a list of PasswordRule values in two passes. First,
 * parseInternal walks the string with helpers that each take a start index and return their result
 * paired with the index where they stopped, so the caller can check whether the next character is
 * a valid separator. Then parse merges repeated rules and canonicalizes character classes through
 * a 95-entry mask over printable ASCII, so that, for example, a custom class listing every digit
 * comes out as the named class digit. No state is kept between calls; each helper works only on
 * its arguments.
 */
package ca.dorbeza.mobile.autofill

/**
 * Static parsing helpers for the implementation-defined `passwordrules` metadata string.
 *
 * The format is a small recursive-descent grammar. Parsing is intentionally lenient:
 * any malformed fragment yields a null/empty result rather than throwing.
 */
object PasswordRulesParser {
    private const val SPACE = ' '
    private const val PROPERTY_SEPARATOR = ';'
    private const val VALUE_START = ':'
    private const val CLASS_START = '['
    private const val CLASS_END = ']'
    private const val VALUE_SEPARATOR = ','
    private const val TILDE = '~'

    /**
     * Class names accepted inside required/allowed values, compared after lowercasing; any other
     * name makes the whole class list null.
     */
    private val IDENTIFIERS = setOf("upper", "lower", "digit", "special", "ascii-printable", "unicode")

    /**
     * Allowed characters encoded as a 95-bit set over the printable ASCII range
     * `' '` (0x20) .. `'~'` (0x7e). Index = `char.code - 0x20`.
     */
    private fun canonicalize(values: List<PasswordCharacterClass>): List<PasswordCharacterClass> {
        // One flag per printable ASCII character, so a character named by several classes
        // collapses into one entry; custom characters come from parseCustomClass, which keeps only
        // ' '..'~', so their index stays within 0..94.
        val mask = BooleanArray(95)
        for (v in values) {
            // The first unicode or ascii-printable in the list ends canonicalization at once and
            // discards the rest, e.g. [digit, unicode, upper] gives just [unicode].
            when (v) {
                is PasswordCharacterClass.Named -> when (v.name) {
                    "unicode" -> return listOf(PasswordCharacterClass.Named("unicode"))
                    "ascii-printable" -> return listOf(PasswordCharacterClass.Named("ascii-printable"))
                    "upper" -> fillRange(mask, 'A', 'Z')
                    "lower" -> fillRange(mask, 'a', 'z')
                    "digit" -> fillRange(mask, '0', '9')
                    "special" -> {
                        fillRange(mask, ' ', '/') // 0x20..0x2f
                        fillRange(mask, ':', '@')  // 0x3a..0x40
                        fillRange(mask, '[', '`')  // 0x5b..0x60
                        fillRange(mask, '{', '~')  // 0x7b..0x7e
                    }
                    // Unknown named class: ignored.
                    else -> {}
                }
                is PasswordCharacterClass.Custom -> {
                    for (ch in v.characters) mask[ch.code - 0x20] = true
                }
            }
        }

        // Probe each policy range: is the range full? If not, add the partial subset.
        // Special is treated specially: probe the four sub-ranges and merge the
        // collected chars.
        val custom = mutableListOf<Char>()
        // A fully set range becomes its named class, and a partly set one adds its characters to
        // custom, in the order upper, lower, digit, special; e.g. upper, [abc] sets A..Z plus a,
        // b, c and gives [upper, Custom [a, b, c]].
        val upperFull = checkRange(custom, mask, 'A', 'Z')
        val lowerFull = checkRange(custom, mask, 'a', 'z')
        val digitFull = checkRange(custom, mask, '0', '9')

        // Special is not contiguous, so its four sub-ranges are collected together and judged as
        // one set.
        val specialChars = mutableListOf<Char>()
        for ((start, end) in listOf(
            Pair(' ', '/'),
            Pair(':', '@'),
            Pair('[', '`'),
            Pair('{', '~'),
        )) {
            for (code in start.code - 0x20..end.code - 0x20) {
                if (mask[code]) specialChars.add((code + 0x20).toChar())
            }
        }
        // The sub-ranges hold 16 + 7 + 6 + 4 = 33 characters, so special counts as full only when
        // every one of them is set.
        val specialFull = specialChars.size == 0x21 // 0x21 entries in the special sub-ranges.
        if (!specialFull) custom.addAll(specialChars)

        // 26 + 26 + 10 + 33 = 95, so four full ranges mean the whole printable ASCII range is set.
        if (upperFull && lowerFull && digitFull && specialFull) {
            return listOf(PasswordCharacterClass.Named("ascii-printable"))
        }

        val out = mutableListOf<PasswordCharacterClass>()
        if (upperFull) out.add(PasswordCharacterClass.Named("upper"))
        if (lowerFull) out.add(PasswordCharacterClass.Named("lower"))
        if (digitFull) out.add(PasswordCharacterClass.Named("digit"))
        if (specialFull) out.add(PasswordCharacterClass.Named("special"))
        // A list with no usable classes gives an empty result; parse substitutes ascii-printable
        // only for the allowed set.
        if (custom.isNotEmpty()) out.add(PasswordCharacterClass.Custom(custom))
        return out
    }

    /**
     * If the named range is fully populated, returns true. Otherwise returns false and
     * appends the set bits in the range to [custom] so the canonicalizer can fall back to
     * a Custom class.
     */
    private fun checkRange(custom: MutableList<Char>, mask: BooleanArray, start: Char, end: Char): Boolean {
        val isFull = (start.code - 0x20..end.code - 0x20).all { mask[it] }
        if (!isFull) {
            for (code in (start.code - 0x20..end.code - 0x20)) {
                if (mask[code]) custom.add((code + 0x20).toChar())
            }
        }
        return isFull
    }

    private fun fillRange(mask: BooleanArray, start: Char, end: Char) {
        for (code in start.code - 0x20..end.code - 0x20) mask[code] = true
    }

    /**
     * Letters and '-' only, so parseIdentifier stops at a digit, ':' or whitespace.
     */
    private fun isIdentifierCharacter(c: Char): Boolean = (c in 'a'..'z') || (c in 'A'..'Z') || c == '-'
    private fun isDigit(c: Char): Boolean = c in '0'..'9'
    /**
     * The same 95-character range that the canonicalize mask covers.
     */
    private fun isPrintable(c: Char): Boolean = c in SPACE..TILDE
    private fun isWhitespace(c: Char): Boolean = c == ' ' || c == '\u000c' || c == '\n' || c == '\r' || c == '\t'

    /** Returns the new index past any leading whitespace. */
    private fun skipWhitespace(input: String, startIndex: Int): Int {
        var index = startIndex
        while (index < input.length && isWhitespace(input[index])) index++
        return index
    }

    /**
     * Parses a character class list. Returns the list, or null if any term is malformed,
     * along with the index after the last consumed character.
     */
    private fun parseClassList(input: String, startIndex: Int): Pair<List<PasswordCharacterClass>?, Int> {
        val len = input.length
        var current = startIndex
        val results = mutableListOf<PasswordCharacterClass>()
        while (true) {
            val termEnd: Int
            // The index is below len here: parseRule checks valueStartIndex, and the loop
            // re-checks after each comma.
            if (isIdentifierCharacter(input[current])) {
                val (identifier, end) = parseIdentifier(input, current)
                termEnd = end
                // Class names match without regard to case, e.g. Upper becomes upper; rule names
                // in parseRule are matched exactly.
                val normalized = identifier.lowercase()
                if (normalized !in IDENTIFIERS) {
                    return Pair(null, current)
                }

                results.add(PasswordCharacterClass.Named(normalized))
            } else if (input[current] == CLASS_START) {
                val (characters, end) = parseCustomClass(input, current)
                termEnd = end
                // A custom class that is unterminated or keeps no characters is dropped without
                // failing the list.
                if (characters != null && characters.isNotEmpty()) {
                    results.add(PasswordCharacterClass.Custom(characters))
                }
            } else {
                return Pair(null, current)
            }

            val newIndex = skipWhitespace(input, termEnd)
            if (newIndex >= len || input[newIndex] == PROPERTY_SEPARATOR) {
                // Reaching the end or a ';' succeeds, even with an empty list, as from required:
                // [].
                return Pair(results, newIndex)
            }

            if (input[newIndex] == VALUE_SEPARATOR) {
                val nextIndex = skipWhitespace(input, newIndex + 1)
                // A trailing comma with nothing after it fails the list, e.g. upper, returns null.
                if (nextIndex >= len) {
                    return Pair(null, nextIndex)
                }
                current = nextIndex
            } else {
                // Any other character after a term, as in upper digit, fails the list, and the
                // returned index points at it so parseInternal rejects the string.
                return Pair(null, newIndex)
            }
        }
    }

    /**
     * Reads a bracketed class starting at '['; returns the kept characters with the index past the
     * closing bracket, or null when the input ends before a ']'.
     */
    private fun parseCustomClass(input: String, startIndex: Int): Pair<List<Char>?, Int> {
        val len = input.length
        var current = startIndex + 1
        if (current >= len) {
            return Pair(null, current)
        }

        val chars = mutableListOf<Char>()
        do {
            val c = input[current]
            // Non-printable characters are skipped, and '-' is kept only directly after '[', so
            // [-a-b] keeps -, a, b; continue in a do-while still evaluates the loop condition.
            if (!isPrintable(c) || (c == '-' && (current - startIndex - 1) > 0)) {
                current++
                continue
            }

            // The closing ']' is added too and ends the loop; the checks below decide whether it
            // stays.
            chars.add(c)
            current++
        } while (c != CLASS_END && current < len)
        // A ']' followed by anything but another ']', or ending the string, is the closer: it is
        // removed, and current already points past it, so [ab] gives [a, b] and [] gives an empty
        // list.
        if ((current < len && input[current] != CLASS_END) || (current == len && input[current - 1] == CLASS_END)) {
            if (chars.isNotEmpty()) chars.removeAt(chars.size - 1)
            return Pair(chars, current)
        }
        // ']]' keeps the first ']' as a character and consumes the second as the closer: [ab]]
        // gives [a, b, ']'] with the index past both.
        if (current < len && input[current] == CLASS_END) {
            return Pair(chars, current + 1)
        }
        // Reached when the input ran out before any ']', e.g. [ab.
        return Pair(null, current)
    }

    /**
     * Returns an empty string and the same index when the first character is not an identifier
     * character.
     */
    private fun parseIdentifier(input: String, startIndex: Int): Pair<String, Int> {
        val currentInput = StringBuilder()
        var currentIndex = startIndex
        while ((currentIndex < input.length) && isIdentifierCharacter(input[currentIndex])) {
            currentInput.append(input[currentIndex])
            currentIndex++
        }

        return Pair(currentInput.toString(), currentIndex)
    }

    private fun parseInteger(input: String, startIndex: Int): Pair<Long?, Int> {
        val len = input.length
        var current = startIndex
        if (!isDigit(input[current])) return Pair(null, current)

        var result = 0L
        do {
            val digit = (input[current] - '0').toLong()
            // Once result reaches Long.MAX_VALUE the test stays true for every later digit, so
            // 99999999999999999999 parses as Long.MAX_VALUE.
            result = when {
                // Clamp to Long.MAX_VALUE instead of overflowing.
                result > (Long.MAX_VALUE - digit) / 10L -> Long.MAX_VALUE
                else -> result * 10L + digit
            }
            current++
        } while (current < len && input[current] != PROPERTY_SEPARATOR && isDigit(input[current]))

        // The digits must run straight to the end or a ';'; 8 ; or 8x returns null with the index
        // of the offending character, and parseInternal then decides whether parsing can go on.
        if (!(current >= len || input[current] == PROPERTY_SEPARATOR)) return Pair(null, current)
        return Pair(result, current)
    }

    private fun parseRule(input: String, startIndex: Int): Pair<PasswordRule?, Int> {
        val len = input.length
        val (identifier, nameEndIndex) = parseIdentifier(input, startIndex)
        // An unknown name returns startIndex, which holds a letter or '-', not ';', so
        // parseInternal rejects the whole string and every rule in it.
        val name = PasswordRuleName.fromWire(identifier) ?: return Pair(null, startIndex)
        // Whitespace before ':' is not allowed: in minlength :8 this returns the space, and
        // parseInternal then finds ':' instead of ';' and rejects the whole string.
        if (nameEndIndex >= len || input[nameEndIndex] != VALUE_START) return Pair(null, nameEndIndex)

        val valueStartIndex = skipWhitespace(input, nameEndIndex + 1)
        // An empty value such as minlength:; drops just this rule, and parsing continues at the
        // ';'.
        if ((valueStartIndex >= len) || (input[valueStartIndex] == PROPERTY_SEPARATOR)) return Pair(null, valueStartIndex)

        when (name) {
            PasswordRuleName.ALLOWED, PasswordRuleName.REQUIRED -> {
                val (classList, valueEndIndex) = parseClassList(input, valueStartIndex)
                val value = classList?.let { PasswordRuleValue.Classes(it) }
                return Pair(value?.let { PasswordRule(name, it) }, valueEndIndex)
            }
            else -> {
                val (int, intEnd) = parseInteger(input, valueStartIndex)
                // A value of 0 drops the rule, so minlength: 0 acts as if it were left out.
                val value = int?.takeIf { it != 0L }?.let { PasswordRuleValue.IntegerValue(it) }
                return Pair(value?.let { PasswordRule(name, it) }, intEnd)
            }
        }
    }

    /**
     * Returns null when a rule is followed by anything other than ';' or the end of input, and
     * otherwise returns the rules gathered so far.
     */
    private fun parseInternal(input: String): List<PasswordRule>? {
        val rules = ArrayList<PasswordRule>()
        val len = input.length
        var current = skipWhitespace(input, 0)
        // Parsing stops at the first position that does not start with a letter or '-', so
        // minlength: 8; ;x returns just the minlength rule.
        while ((current < len) && isIdentifierCharacter(input[current])) {
            val (rule, valueEndIndex) = parseRule(input, current)
            // Rejected rules come back null and are skipped, but their end index still drives the
            // separator check below.
            if (rule != null) rules += rule
            val newIndex = skipWhitespace(input, valueEndIndex)
            if ((newIndex >= len)) break
            if (input[newIndex] != PROPERTY_SEPARATOR) return null
            current = skipWhitespace(input, newIndex + 1)
            if ((current >= len)) break
        }
        return rules
    }

    /**
     * Parses an implementation-defined `passwordrules` string. Returns a list of rules with
     * defaults applied (ASCII-printable allowed set, etc.) plus parsed required/min/max/etc.
     * Required classes are also added to the allowed set.
     */
    fun parse(input: String): List<PasswordRule> {
        // A rejected string contributes no rules, so the result then holds only the default
        // ALLOWED ascii-printable rule.
        val parsedRules = parseInternal(input) ?: emptyList()
        val rules = ArrayList<PasswordRule>()
        var maxConsecutive: Long? = null
        var minLength: Long? = null
        var maxLength: Long? = null
        var maxSequential: Long? = null
        var maxRepeating: Long? = null
        val allowed = mutableListOf<PasswordCharacterClass>()
        // Repeated limits keep the strictest value: max-* and maxlength keep the smallest,
        // minlength the largest; minlength: 8; minlength: 12; maxlength: 20; maxlength: 16 gives
        // 12 and 16.
        for (rule in parsedRules) {
            when {
                (rule.name == PasswordRuleName.MAX_CONSECUTIVE) && rule.value is PasswordRuleValue.IntegerValue -> {
                    maxConsecutive = if (maxConsecutive != null) minOf(rule.value.value, maxConsecutive) else rule.value.value
                }
                (rule.name == PasswordRuleName.MAX_REPEATING) && rule.value is PasswordRuleValue.IntegerValue -> {
                    maxRepeating = if (maxRepeating != null) minOf(rule.value.value, maxRepeating) else rule.value.value
                }
                (rule.name == PasswordRuleName.MAX_SEQUENTIAL) && rule.value is PasswordRuleValue.IntegerValue -> {
                    maxSequential = if (maxSequential != null) minOf(rule.value.value, maxSequential) else rule.value.value
                }
                (rule.name == PasswordRuleName.MIN_LENGTH) && rule.value is PasswordRuleValue.IntegerValue -> {
                    minLength = if (minLength != null) maxOf(rule.value.value, minLength) else rule.value.value
                }
                (rule.name == PasswordRuleName.MAX_LENGTH) && rule.value is PasswordRuleValue.IntegerValue -> {
                    maxLength = if (maxLength != null) minOf(rule.value.value, maxLength) else rule.value.value
                }
                (rule.name == PasswordRuleName.REQUIRED) && rule.value is PasswordRuleValue.Classes -> {
                    // Each required rule is canonicalized and emitted on its own, in input order,
                    // and its classes also widen the allowed set.
                    val value = canonicalize(rule.value.classes)
                    rules += PasswordRule(PasswordRuleName.REQUIRED, PasswordRuleValue.Classes(value))
                    allowed.addAll(value)
                }
                (rule.name == PasswordRuleName.ALLOWED) && rule.value is PasswordRuleValue.Classes -> {
                    // Allowed classes are only gathered here and are canonicalized once, together
                    // with the required ones, after the loop.
                    allowed.addAll(rule.value.classes)
                }
            }
        }
        // Because canonicalize stops at the first unicode or ascii-printable, whichever of them
        // comes first across the required and allowed rules decides the allowed set.
        var allowedClasses = canonicalize(allowed)
        if (allowedClasses.isEmpty()) {
            allowedClasses = listOf(PasswordCharacterClass.Named("ascii-printable"))
        }
        // The output order is fixed: required rules, then one ALLOWED rule, then each limit that
        // is present, in the order below.
        rules += PasswordRule(PasswordRuleName.ALLOWED, PasswordRuleValue.Classes(allowedClasses))
        if (maxConsecutive != null) rules += PasswordRule(PasswordRuleName.MAX_CONSECUTIVE, PasswordRuleValue.IntegerValue(maxConsecutive))
        if (maxRepeating != null) rules += PasswordRule(PasswordRuleName.MAX_REPEATING, PasswordRuleValue.IntegerValue(maxRepeating))
        if (maxSequential != null) rules += PasswordRule(PasswordRuleName.MAX_SEQUENTIAL, PasswordRuleValue.IntegerValue(maxSequential))
        if (minLength != null && minLength > 0L) rules += PasswordRule(PasswordRuleName.MIN_LENGTH, PasswordRuleValue.IntegerValue(minLength))
        if (maxLength != null) rules += PasswordRule(PasswordRuleName.MAX_LENGTH, PasswordRuleValue.IntegerValue(maxLength))
        return rules
    }
}
