package ca.dorbeza.mobile.autofill

/**
 * Where a set of password rules came from.
 */
enum class PasswordRulesSource {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal and comparison
     * results.
     */
    PAGE,
    QUIRK,
}
