package ca.dorbeza.mobile.autofill

import java.util.UUID

/**
 * Appends CONFIRMED create, passkey-create and update records to the pending write
 * queue, and reads the kept creates and passkeys back for the bound identity.
 */
internal object PendingAutofillWrites {
    /** Where the saved value came from, recorded on the create body as [wire]. */
    enum class Source(val wire: String) {
        /**
         * The wire strings are stored on create bodies, so renaming one changes what is written.
         */
        GENERATED("generated"),

        TYPED("typed"),

        INSERTED("inserted"),
    }

    /** One credential to be written as a CONFIRMED create record. */
    data class CreateFields(
        val label: String,
        val url: String,
        val username: String,
        val password: String,
        val source: Source,
        val kind: PendingPasswordKind?,
        /** The identity id carried on the create body, or null when there is none. */
        val identityId: String? = null,
    )

    /** One passkey to be written as a CONFIRMED passkey-create record. */
    data class PasskeyFields(
        val label: String,
        val rpId: String,
        val rpName: String,
        val userName: String,
        val userHandle: String,
        val credentialId: String,
        val privateKey: String,
        val publicKey: String,
        val identityId: String? = null,
    ) {
        // Only the relying party id; the key material stays out of the string form.
        override fun toString(): String = "PasskeyFields($rpId)"
    }

    data class UpdateFields(
        val targetEntryId: String,
        /** The password to replace on [targetEntryId]; stored only as a MAC. */
        val oldPassword: String,
        val newPassword: String,
        val username: String,
    )

    /** A CONFIRMED create read back off the queue — the parsed header plus its body. */
    data class KeptCreate(val header: PendingRecordHeader, val body: PendingRecordBody.Create) {
        /**
         * This is a getter, so a new Kept is built on every read.
         */
        val kept: SaveDecision.Kept
            get() =
                SaveDecision.Kept(
                    recordId = header.recordId,
                    url = body.url,
                    username = body.username,
                    password = body.password,
                )
    }

    /** Result of appending one record to the queue. */
    sealed class Outcome {
        /** No identity is bound, so the record cannot be filed under an account. */
        object NotBound : Outcome()

        /**
         * Carries the header's record id, not the body's entry id.
         */
        data class Written(
            val recordId: String,
        ) : Outcome()

        /** The store refused the record because its cap was reached. */
        object QueueFull : Outcome()

        data class Failed(
            val cause: Throwable,
        ) : Outcome()
    }

    /**
     * Append a CONFIRMED create.
     *
     * Returns [Outcome.NotBound] when [identity] is null.
     */
    fun appendCreate(
        store: PendingWriteStore,
        identity: PendingIdentityStore.Identity?,
        vaultKey: ByteArray,
        fields: CreateFields,
        nowMillis: Long,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): Outcome {
        // With no identity, newId is never called and nothing is written.
        identity ?: return Outcome.NotBound
        return write(store, identity, vaultKey, PendingRecordOp.CREATE, nowMillis, newId) {
            // This entryId comes from a second newId() call, so it is always a different id from
            // the record id.
            PendingRecordBody.Create(
                clientEntryId = newId(),
                identityId = fields.identityId,
                label = fields.label,
                url = fields.url,
                username = fields.username,
                password = fields.password,
                source = fields.source.wire,
                kind = fields.kind,
            )
        }
    }

    /**
     * The passkey counterpart of [appendCreate]. [clientEntryId] is the entry id of the
     * body; the record id comes from [newId].
     */
    fun appendPasskey(
        store: PendingWriteStore,
        identity: PendingIdentityStore.Identity?,
        vaultKey: ByteArray,
        fields: PasskeyFields,
        clientEntryId: String,
        nowMillis: Long,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): Outcome {
        identity ?: return Outcome.NotBound
        // Passkeys share the CREATE op with password creates, so only the body type tells them
        // apart when read back.
        return write(store, identity, vaultKey, PendingRecordOp.CREATE, nowMillis, newId) {
            PendingRecordBody.PasskeyCreate(
                clientEntryId = clientEntryId,
                identityId = fields.identityId,
                label = fields.label,
                rpId = fields.rpId,
                rpName = fields.rpName,
                userName = fields.userName,
                userHandle = fields.userHandle,
                credentialId = fields.credentialId,
                privateKey = fields.privateKey,
                publicKey = fields.publicKey,
            )
        }
    }

    /**
     * Append an UPDATE against an existing entry. The old password is stored only as a
     * MAC keyed with the vault key.
     */
    fun appendUpdate(
        store: PendingWriteStore,
        identity: PendingIdentityStore.Identity?,
        vaultKey: ByteArray,
        fields: UpdateFields,
        nowMillis: Long,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): Outcome {
        identity ?: return Outcome.NotBound
        // Updates always carry a null base manifest version, whatever the identity.
        return write(store, identity, vaultKey, PendingRecordOp.UPDATE, nowMillis, newId) {
            PendingRecordBody.Update(
                targetEntryId = fields.targetEntryId,
                baseManifestVer = null,
                oldPasswordMac = PendingWriteRecord.oldPasswordMac(vaultKey, fields.targetEntryId, fields.oldPassword),
                newPassword = fields.newPassword,
                username = fields.username,
            )
        }
    }

    /**
     * The persistence every write path shares: a revision-1 CONFIRMED header scoped to
     * [identity], with the key id of [vaultKey]. A reached cap maps to
     * [Outcome.QueueFull]; any other failure to [Outcome.Failed].
     */
    private fun write(
        store: PendingWriteStore,
        identity: PendingIdentityStore.Identity,
        vaultKey: ByteArray,
        op: PendingRecordOp,
        nowMillis: Long,
        newId: () -> String,
        // Built lazily, after the header, so each write path supplies its own body.
        body: () -> PendingRecordBody,
    ): Outcome =
        try {
            // The header is built inside the try, so a failure in keyId is reported as Failed too.
            val header =
                PendingRecordHeader(
                    recordId = newId(),
                    revision = 1L,
                    userTag = identity.userTag,
                    vaultEpoch = identity.vaultEpoch,
                    keyId = PendingWriteRecord.keyId(vaultKey),
                    op = op,
                    state = PendingRecordState.CONFIRMED,
                    createdAt = nowMillis,
                )
            // The body is built only after the header, so in appendCreate the first newId() call
            // becomes the record id and the second becomes the entry id.
            store.appendConfirmed(header, body(), vaultKey)
            Outcome.Written(header.recordId)
        } catch (e: PendingWriteStoreException) {
            // Only CAP_REACHED maps to QueueFull; every other store reason is reported as Failed.
            if (e.reason == PendingWriteStoreException.Reason.CAP_REACHED) {
                Outcome.QueueFull
            } else {
                Outcome.Failed(e)
            }
        } catch (e: Exception) {
            // Any other exception, including one thrown while building the header or body, becomes
            // Failed, so no Exception reaches the caller.
            Outcome.Failed(e)
        }

    /**
     * The CONFIRMED creates in the queue that belong to [identity]. Records that fail
     * to decrypt are skipped.
     */
    fun keptCreates(
        store: PendingWriteStore,
        identity: PendingIdentityStore.Identity?,
        vaultKey: ByteArray,
    ): List<KeptCreate> {
        // With no identity, nothing is read or decrypted and the result is empty rather than an
        // error.
        identity ?: return emptyList()
        return store.listFiles()
            .mapNotNull { (_, bytes) ->
                // One unreadable record must not hide the rest of the queue.
                runCatching { PendingWriteRecord.decrypt(bytes, vaultKey) }.getOrNull()
            }
            // The queue holds records of every account; keep only this one's.
            .filter { (header, _) -> header.userTag == identity.userTag }
            .filter { (header, _) -> header.state == PendingRecordState.CONFIRMED }
            .mapNotNull { (header, body) ->
                (body as? PendingRecordBody.Create)?.let { KeptCreate(header, it) }
            }
    }

    /** A CONFIRMED passkey create read back off the queue. */
    data class KeptPasskey(val header: PendingRecordHeader, val body: PendingRecordBody.PasskeyCreate) {
        // Only the record id; the key material stays out of the string form.
        override fun toString(): String = "KeptPasskey(${header.recordId})"
    }

    /**
     * Same filter as [keptCreates], restricted to CREATE records with a passkey body.
     */
    fun keptPasskeys(
        store: PendingWriteStore,
        identity: PendingIdentityStore.Identity?,
        vaultKey: ByteArray,
    ): List<KeptPasskey> {
        identity ?: return emptyList()
        return store.listFiles()
            .mapNotNull { (_, bytes) ->
                runCatching { PendingWriteRecord.decrypt(bytes, vaultKey) }.getOrNull()
            }
            .filter { (header, _) -> header.userTag == identity.userTag }
            .filter { (header, _) -> header.state == PendingRecordState.CONFIRMED }
            .filter { (header, _) -> header.op == PendingRecordOp.CREATE }
            .mapNotNull { (header, body) -> (body as? PendingRecordBody.PasskeyCreate)?.let { KeptPasskey(header, it) } }
    }

    /**
     * Returns [current] when it is bound to the same user as [started], otherwise null.
     */
    fun stillBound(
        started: PendingIdentityStore.Identity,
        current: PendingIdentityStore.Identity?,
    ): PendingIdentityStore.Identity? = current?.takeIf { it.userTag == started.userTag }

    /**
     * Rewrite one kept create's username as a new record with the next revision.
     * Returns the new record id, or null when the replace did not happen or failed.
     */
    fun replaceUsername(
        store: PendingWriteStore,
        vaultKey: ByteArray,
        record: KeptCreate,
        username: String,
        newId: () -> String = { UUID.randomUUID().toString() },
    ): String? =
        try {
            val newRecord = newId()
            val header =
                record.header.copy(
                    recordId = newRecord,
                    revision = record.header.revision + 1,
                    keyId = PendingWriteRecord.keyId(vaultKey),
                )
            val blob = PendingWriteRecord.encode(header, record.body.copy(username = username), vaultKey)
            // The old record id and revision go to the store alongside the new blob. A false
            // result yields null, and there is no retry here.
            if (store.replace(record.header.recordId, record.header.revision, newRecord, blob)) {
                newRecord
            } else {
                null
            }
        } catch (_: Exception) {
            // An exception also yields null, so callers cannot tell a failure from a refused
            // replace.
            null
        }
}
