package ca.dorbeza.mobile.autofill

/**
 * Strongly-typed value for a [PasswordRule].
 */
sealed class PasswordRuleValue {
    /** A list of character classes (for `required`/`allowed`). */
    data class Classes(val classes: List<PasswordCharacterClass>) : PasswordRuleValue()

    /** A non-negative integer (for `minlength`/`maxlength`/`max-consecutive`/...). */
    data class IntegerValue(val value: Long) : PasswordRuleValue()
}
