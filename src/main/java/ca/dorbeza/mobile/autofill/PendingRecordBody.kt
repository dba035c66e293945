/*
 * Holds the bodies of pending records as a sealed class with four variants, and turns each one
 * into a CanonicalJson object tagged by a "type" string: "create", "update", "passkey-create" or
 * "candidates". Nullable properties are written as an explicit JSON null and never dropped, so
 * each variant always yields the same set of keys. Enum-like kinds are written through their wire
 * value.
 */
package ca.dorbeza.mobile.autofill

/**
 * Because the class is sealed, the when in json() needs no else branch, and a new subclass will
 * not compile until json() handles it.
 */
sealed class PendingRecordBody {
    data class Create(
        val clientEntryId: String,
        val identityId: String?,
        val label: String,
        val url: String,
        val username: String,
        val password: String,
        val source: String,
        /** Sub-type selector; null is written as JSON null. */
        val kind: PendingPasswordKind?,
    ) : PendingRecordBody()

    /**
     * A null baseManifestVer is still written as a "baseManifestVer" key holding JSON null. Every
     * other property is a non-null string.
     */
    data class Update(
        val targetEntryId: String,
        val baseManifestVer: Long?,
        val oldPasswordMac: String,
        val newPassword: String,
        val username: String,
    ) : PendingRecordBody()

    /** A passkey creation record; its toString shows only the client entry id. */
    data class PasskeyCreate(
        val clientEntryId: String,
        val identityId: String?,
        val label: String,
        val rpId: String,
        val rpName: String,
        val userName: String,
        val userHandle: String,
        val credentialId: String,
        val privateKey: String,
        val publicKey: String,
    ) : PendingRecordBody() {
        /**
         * This replaces the data-class toString, which would otherwise list all ten properties,
         * including privateKey. equals, hashCode and copy still use every property.
         */
        override fun toString(): String = "PasskeyCreate($clientEntryId)"
    }

    /** Save-candidates record. */
    data class Candidates(
        val domain: String,
        val entryId: String?,
        val candidates: List<PendingCandidate>,
    ) : PendingRecordBody()

    /**
     * Each branch builds its map only from its own variant's properties. For example, Update("e1",
     * null, "m", "p", "u") gives type "update", targetEntryId "e1", baseManifestVer null,
     * oldPasswordMac "m", newPassword "p" and username "u".
     */
    fun json(): CanonicalJson = when (this) {
        is Create -> CanonicalJson.Obj(
            mapOf(
                "type" to CanonicalJson.Str("create"),
                "clientEntryId" to CanonicalJson.Str(clientEntryId),
                "identityId" to (identityId?.let { CanonicalJson.Str(it) } ?: CanonicalJson.Null),
                "label" to CanonicalJson.Str(label),
                "url" to CanonicalJson.Str(url),
                "username" to CanonicalJson.Str(username),
                "password" to CanonicalJson.Str(password),
                "source" to CanonicalJson.Str(source),
                "kind" to (kind?.let { CanonicalJson.Str(it.wire) } ?: CanonicalJson.Null),
            ),
        )
        is Candidates -> CanonicalJson.Obj(
            mapOf(
                "type" to CanonicalJson.Str("candidates"),
                "domain" to CanonicalJson.Str(domain),
                "entryId" to (entryId?.let { CanonicalJson.Str(it) } ?: CanonicalJson.Null),
                "candidates" to CanonicalJson.Arr(
                    candidates.map {
                        // The candidates keep their list order, each as a nested object. createdAt
                        // is always an integer, while a null filledAt becomes JSON null.
                        CanonicalJson.Obj(
                            mapOf(
                                "password" to CanonicalJson.Str(it.password),
                                "kind" to CanonicalJson.Str(it.kind.wire),
                                "createdAt" to CanonicalJson.Integer(it.createdAt),
                                "filledAt" to (it.filledAt?.let { f -> CanonicalJson.Integer(f) } ?: CanonicalJson.Null),
                            ),
                        )
                    },
                ),
            ),
        )
        is PasskeyCreate -> CanonicalJson.Obj(
            mapOf(
                "type" to CanonicalJson.Str("passkey-create"),
                "clientEntryId" to CanonicalJson.Str(clientEntryId),
                "identityId" to (identityId?.let { CanonicalJson.Str(it) } ?: CanonicalJson.Null),
                "label" to CanonicalJson.Str(label),
                "rpId" to CanonicalJson.Str(rpId),
                "rpName" to CanonicalJson.Str(rpName),
                "userName" to CanonicalJson.Str(userName),
                "userHandle" to CanonicalJson.Str(userHandle),
                "credentialId" to CanonicalJson.Str(credentialId),
                "privateKey" to CanonicalJson.Str(privateKey),
                "publicKey" to CanonicalJson.Str(publicKey),
            ),
        )
        is Update -> CanonicalJson.Obj(
            mapOf(
                "type" to CanonicalJson.Str("update"),
                "targetEntryId" to CanonicalJson.Str(targetEntryId),
                "baseManifestVer" to (baseManifestVer?.let { CanonicalJson.Integer(it) } ?: CanonicalJson.Null),
                "oldPasswordMac" to CanonicalJson.Str(oldPasswordMac),
                "newPassword" to CanonicalJson.Str(newPassword),
                "username" to CanonicalJson.Str(username),
            ),
        )
    }
}
