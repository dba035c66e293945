package ca.dorbeza.mobile.autofill

/**
 * Strongly-typed name for a rule within a parsed `passwordrules` string, together with its
 * wire name.
 */
enum class PasswordRuleName(val wire: String) {
    ALLOWED("allowed"),
    MAX_CONSECUTIVE("max-consecutive"),
    MAX_REPEATING("max-repeating"),
    MAX_SEQUENTIAL("max-sequential"),
    REQUIRED("required"),
    MIN_LENGTH("minlength"),
    MAX_LENGTH("maxlength"),
    ;

    companion object {
        /**
         * Matches exact lowercase wire names only; null makes parseRule fail, which rejects the
         * whole passwordrules string.
         */
        fun fromWire(value: String): PasswordRuleName? = entries.firstOrNull { it.wire == value }
    }
}
