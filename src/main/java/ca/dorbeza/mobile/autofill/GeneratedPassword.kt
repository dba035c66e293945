/*
 * Generator output: the password text, its kind, and two flags that GenerateSession maps to a
 * notice, with symbolsLimited checked first.
 */
package ca.dorbeza.mobile.autofill

data class GeneratedPassword(
    val value: String,
    val kind: Kind,
    val adjustedForRules: Boolean,
    val symbolsLimited: Boolean,
) {
    enum class Kind { PASSPHRASE, CHARACTER }
}
