package ca.dorbeza.mobile.autofill

/**
 * Results index lists directly, so implementations must stay within [0, bound); the default wraps
 * SecureRandom.
 */
fun interface PasswordRandomSource {
    /** A uniformly distributed integer in [0, bound). */
    fun uniform(bound: Int): Int
}
