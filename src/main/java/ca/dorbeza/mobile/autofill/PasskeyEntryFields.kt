/*
 * Holds the plain-text passkey values that the encryptor serializes into JSON and hashes for
 * search.
 */
package ca.dorbeza.mobile.autofill

data class PasskeyEntryFields(
    val label: String,
    val rpId: String,
    val rpName: String,
    val userName: String,
    val userHandle: String,
    val credentialId: String,
    val privateKey: String,
    val publicKey: String,
    val createdAt: String
)
