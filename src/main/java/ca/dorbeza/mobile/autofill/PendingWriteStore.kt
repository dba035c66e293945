package ca.dorbeza.mobile.autofill

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * File queue of pending vault writes. Each record is a `.wpw` file in
 * [directory]; every operation runs under an in-process lock and a file lock.
 */
class PendingWriteStore(private val directory: File) {

    data class StoredRecord(val file: File, val bytes: ByteArray, val header: PendingRecordHeader?) {
        override fun equals(other: Any?) = other is StoredRecord && file == other.file &&
            bytes === other.bytes && header == other.header
        override fun hashCode() = 31 * (31 * file.hashCode() + bytes.contentHashCode()) + (header?.hashCode() ?: 0)
    }

    /** The signed-in vault's identity and `now` for one operation that may
     *  create or extend an unconfirmed record. */
    data class UnconfirmedContext(
        val userTag: String,
        val keyId: String,
        val vaultEpoch: Long?,
        val vaultKey: ByteArray,
        val now: Long,
        val makeRecordId: () -> String,
    ) {
        override fun equals(other: Any?) = other is UnconfirmedContext && userTag == other.userTag &&
            keyId == other.keyId && vaultEpoch == other.vaultEpoch &&
            vaultKey === other.vaultKey && now == other.now && makeRecordId == other.makeRecordId
        override fun hashCode(): Int {
            var result = userTag.hashCode()
            result = 31 * result + keyId.hashCode()
            result = 31 * result + (vaultEpoch?.hashCode() ?: 0)
            result = 31 * result + vaultKey.contentHashCode()
            result = 31 * result + now.hashCode()
            result = 31 * result + makeRecordId.hashCode()
            return result
        }
        override fun toString() = "UnconfirmedContext(userTag=$userTag, keyId=$keyId, vaultEpoch=$vaultEpoch, " +
            "vaultKey=<hidden>, now=$now, makeRecordId=$makeRecordId)"
    }

    /** The entry fields for a confirmed create of a generated password. */
    data class GeneratedCreate(
        val recordId: String,
        val clientEntryId: String,
        val identityId: String?,
        val label: String,
        val url: String,
        val username: String,
    )

    private data class Unconfirmed(
        val record: StoredRecord,
        val header: PendingRecordHeader,
        val domain: String,
        val candidates: List<PendingCandidate>,
    )

    sealed class ConfirmOutcome {
        data class Confirmed(val recordId: String) : ConfirmOutcome()
        object NotMatched : ConfirmOutcome()
        object CapReached : ConfirmOutcome()
    }

    /**
     * The in-process mutex is taken before the file lock because a JVM allows only one channel
     * lock on a file at a time. The directory is created first so the `.lock` file can be opened.
     * The file lock is released before the mutex.
     */
    private fun <T> locked(body: () -> T): T {
        val mutex = processLock(directory)
        mutex.withLock {
            directory.mkdirs()
            RandomAccessFile(File(directory, ".lock"), "rw").use { file ->
                file.channel.lock().use { return body() }
            }
        }
    }

    private fun fileFor(recordId: String): File = File(directory, "$recordId.$EXTENSION")

    // Write to a hidden temp, fsync the bytes, then rename over the target.
    private fun store(bytes: ByteArray, recordId: String) =
        writeDurably(directory, fileFor(recordId), bytes)

    /**
     * Every candidate in one call gets the same `createdAt`. That shared stamp is what
     * `confirmGenerated` treats as one batch. An empty generator result throws, and nothing is
     * written.
     */
    private fun batch(generated: List<PendingCandidate>, now: Long): List<PendingCandidate> {
        if (generated.isEmpty()) error("generator returned no candidates")
        return generated.map { PendingCandidate(it.password, it.kind, now) }
    }

    /** All stored records as (record id, raw bytes) pairs. */
    fun listFiles(): List<Pair<String, ByteArray>> =
        locked { readAll().map { it.file.nameWithoutExtension to it.bytes } }

    /** Count of the user's confirmed records, read from the raw headers
     *  without any vault key. */
    fun confirmedCount(userTag: String): Int = locked {
        readAll().count {
            it.header?.userTag == userTag &&
                it.header.state == PendingRecordState.CONFIRMED
        }
    }

    /** All stored records in file-name order, each with its parsed header
     *  (`null` when unreadable). */
    private fun readAll(): List<StoredRecord> =
        (directory.listFiles { file -> file.isFile && file.extension == EXTENSION }
            ?.sortedBy { it.name } ?: emptyList())
            .map { file ->
                val bytes = runCatching { file.readBytes() }.getOrDefault(ByteArray(0))
                // An unreadable file yields empty bytes and a null header. It stays in the list
                // but matches no user in the counts.
                StoredRecord(file, bytes, runCatching { PendingWriteRecord.header(bytes).first }.getOrNull())
            }

    /** Selects the user's decryptable unconfirmed candidate records, keeping
     *  their files. */
    private fun unconfirmed(
        records: List<StoredRecord>,
        userTag: String,
        vaultKey: ByteArray,
    ): List<Unconfirmed> = records.mapNotNull { record ->
        val header = record.header ?: return@mapNotNull null
        // Records for another user, records that fail to decrypt with this key, and bodies that
        // are not `Candidates` are skipped without error.
        if (header.userTag != userTag || header.state != PendingRecordState.UNCONFIRMED) return@mapNotNull null
        val body = runCatching { PendingWriteRecord.decrypt(record.bytes, vaultKey).second }.getOrNull()
            as? PendingRecordBody.Candidates ?: return@mapNotNull null
        Unconfirmed(record, header, body.domain, body.candidates)
    }

    private fun rewrite(
        found: Unconfirmed,
        candidates: List<PendingCandidate>,
        context: UnconfirmedContext,
        createdAt: Long,
    ) {
        // Each rewrite gets a fresh record id and revision + 1. The new file is written before the
        // old one is deleted, so a failure in between leaves both files, never neither.
        val updated = PendingRecordHeader(
            recordId = context.makeRecordId(),
            revision = found.header.revision + 1,
            userTag = context.userTag,
            vaultEpoch = context.vaultEpoch,
            keyId = PendingWriteRecord.keyId(context.vaultKey),
            op = PendingRecordOp.CREATE,
            state = PendingRecordState.UNCONFIRMED,
            createdAt = createdAt,
        )
        store(
            PendingWriteRecord.encode(
                updated, PendingRecordBody.Candidates(found.domain, null, candidates), context.vaultKey,
            ),
            updated.recordId,
        )
        // This runs only after the new record is stored. A failed delete throws with the
        // replacement already on disk.
        if (!found.record.file.delete()) error("could not remove the replaced record")
    }

    /**
     * Promotes the unconfirmed candidate matching `(domain, password)` to a
     * confirmed create under [create]'s record id. The remaining candidates
     * are rewritten as a new revision; an emptied record is deleted.
     */
    fun confirmGenerated(
        domain: String,
        password: String,
        create: GeneratedCreate,
        context: UnconfirmedContext,
        dropUnfilledBatch: Boolean = DROP_UNFILLED_BATCH_AFTER_CONFIRM,
    ): ConfirmOutcome = locked {
        val records = readAll()
        val found = unconfirmed(records, context.userTag, context.vaultKey).firstOrNull { record ->
            record.domain == domain && record.candidates.any { it.password == password }
        } ?: return@locked ConfirmOutcome.NotMatched
        // Always non-negative, because `found` was chosen for containing this password.
        val selectedIndex = found.candidates.indexOfFirst { it.password == password }
        val selected = found.candidates[selectedIndex]
        // `create.recordId` is excluded, so re-confirming the same id overwrites it and can still
        // succeed at the cap. `CapReached` is returned before anything is written.
        if (records.count {
            it.header?.userTag == context.userTag &&
                it.header.state == PendingRecordState.CONFIRMED &&
                it.header.recordId != create.recordId
        } >= CONFIRMED_CAP) return@locked ConfirmOutcome.CapReached
        val confirmed = PendingRecordHeader(
            recordId = create.recordId,
            revision = 1,
            userTag = context.userTag,
            vaultEpoch = context.vaultEpoch,
            keyId = PendingWriteRecord.keyId(context.vaultKey),
            op = PendingRecordOp.CREATE,
            state = PendingRecordState.CONFIRMED,
            createdAt = context.now,
        )
        // The confirmed record is stored before the candidate leaves the pool. A failure after
        // this point leaves the value both confirmed and still offered.
        store(
            PendingWriteRecord.encode(
                confirmed,
                PendingRecordBody.Create(
                    clientEntryId = create.clientEntryId,
                    identityId = create.identityId,
                    label = create.label,
                    url = create.url,
                    username = create.username,
                    password = selected.password,
                    source = "generated",
                    kind = selected.kind,
                ),
                context.vaultKey,
            ),
            confirmed.recordId,
        )
        // The selected value leaves the pool; with dropUnfilledBatch, so do the
        // unfilled candidates generated together with it.
        val remaining = found.candidates.toMutableList().also { it.removeAt(selectedIndex) }
        // Matching on `createdAt` removes the unfilled candidates stamped by the same `batch` call
        // as the selected one.
        if (dropUnfilledBatch) remaining.removeAll {
            it.filledAt == null && it.createdAt == selected.createdAt
        }
        if (remaining.isEmpty()) {
            if (!found.record.file.delete()) error("could not remove the confirmed candidates")
        } else {
            // The original `createdAt` is kept. Only a fresh generation in `upsertUnconfirmed`
            // refreshes it.
            rewrite(found, remaining, context, found.header.createdAt)
        }
        ConfirmOutcome.Confirmed(confirmed.recordId)
    }

    /** Encodes and stores a confirmed record, refusing a new one once the
     *  user has [CONFIRMED_CAP] confirmed records. */
    fun appendConfirmed(header: PendingRecordHeader, body: PendingRecordBody, vaultKey: ByteArray) {
        // Encoding happens before the lock is taken, so the lock is held only for the count and
        // the write.
        val bytes = PendingWriteRecord.encode(header, body, vaultKey)
        locked {
            val count = readAll().count {
                it.header?.userTag == header.userTag &&
                    it.header.state == PendingRecordState.CONFIRMED &&
                    it.header.recordId != header.recordId // overwrite-by-id never grows
            }
            // The cap throws rather than returning, unlike `confirmGenerated`'s `CapReached`.
            if (count >= CONFIRMED_CAP) throw PendingWriteStoreException(PendingWriteStoreException.Reason.CAP_REACHED)
            store(bytes, header.recordId)
        }
    }

    /** Compare-and-swap delete: removes the record only at [expectedRevision]. */
    fun delete(recordId: String, expectedRevision: Long): Boolean {
        // Only ids that pass `isUUID` are turned into file names.
        if (!PendingWriteRecord.isUUID(recordId)) return false
        return locked {
            val file = fileFor(recordId)
            // A missing or unreadable file gives a null header, so the call returns `false`.
            val header = runCatching { PendingWriteRecord.header(file.readBytes()).first }.getOrNull()
            header != null && header.revision == expectedRevision && file.delete()
        }
    }

    /** Deletes a record file whose header is unreadable or names another
     *  record id. A file that attributes to [recordId], or that cannot be
     *  read at all, is kept (returns `false`). */
    fun deleteUnattributable(recordId: String): Boolean {
        if (!PendingWriteRecord.isUUID(recordId)) return false
        return locked {
            val file = fileFor(recordId)
            // If the file cannot be read at all, it is kept.
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: return@locked false
            val header = runCatching { PendingWriteRecord.header(bytes).first }.getOrNull()
            // A null header (unparseable bytes) also leads to deletion.
            if (header?.recordId == recordId) false else file.delete()
        }
    }

    /** Stores [newBytes] under [newRecordId] and then deletes the old record,
     *  but only if the new bytes carry [newRecordId] and the old record is at
     *  [expectedRevision]. */
    fun replace(oldRecordId: String, expectedRevision: Long, newRecordId: String, newBytes: ByteArray): Boolean {
        // Equal ids are rejected because storing and then deleting the old id would remove the new
        // record.
        if (!PendingWriteRecord.isUUID(oldRecordId) || !PendingWriteRecord.isUUID(newRecordId) ||
            oldRecordId == newRecordId) return false
        // The new bytes are checked before the lock, since they come from the caller and not from
        // disk.
        val header = runCatching { PendingWriteRecord.header(newBytes).first }.getOrNull() ?: return false
        if (header.recordId != newRecordId) return false
        return replaceLocked(oldRecordId, expectedRevision, newRecordId, newBytes)
    }

    private fun replaceLocked(oldRecordId: String, expectedRevision: Long, newRecordId: String, newBytes: ByteArray): Boolean {
        return locked {
            val oldFile = fileFor(oldRecordId)
            val bytes = runCatching { oldFile.readBytes() }.getOrNull() ?: return@locked false
            val header = runCatching { PendingWriteRecord.header(bytes).first }.getOrNull() ?: return@locked false
            if (header.revision != expectedRevision) return@locked false
            // New before old, so a failure never loses both. The result of the delete is not
            // checked; `true` is returned once the new record is stored.
            store(newBytes, newRecordId)
            oldFile.delete()
            true
        }
    }

    /**
     * Stamps the unconfirmed candidate matching `(domain, password)` as
     * filled at `context.now`. Returns `false` when no such candidate exists.
     */
    fun markFilled(domain: String, password: String, context: UnconfirmedContext): Boolean = locked {
        val found = unconfirmed(readAll(), context.userTag, context.vaultKey).firstOrNull { record ->
            record.domain == domain && record.candidates.any { it.password == password }
        } ?: return@locked false
        val index = found.candidates.indexOfFirst { it.password == password }
        // A candidate that is already filled keeps its first `filledAt`, and nothing is rewritten.
        if (found.candidates[index].filledAt != null) return@locked true // a later or retried fill is idempotent
        val filled = found.candidates.toMutableList()
        filled[index] = filled[index].copy(filledAt = context.now)
        rewrite(found, filled, context, found.header.createdAt)
        true
    }

    /**
     * Returns candidates for [domain]. With [offerStored], a record whose
     * newest candidate is younger than [REUSE_WINDOW_MS] returns its stored
     * candidates (only unfilled ones with [hideFilled]); otherwise fresh
     * candidates are generated and merged into the record. A new domain with
     * [UNCONFIRMED_DOMAIN_CAP] records already stored raises
     * `DOMAIN_CAP_REACHED`.
     */
    fun upsertUnconfirmed(
        domain: String,
        context: UnconfirmedContext,
        hideFilled: Boolean = false,
        offerStored: Boolean = OFFER_STORED_CANDIDATES_UNDER_REQUIRE_AUTH,
        generate: () -> List<PendingCandidate>,
    ): List<PendingCandidate> = locked {
        val records = readAll()
        val existing = unconfirmed(records, context.userTag, context.vaultKey)
            .firstOrNull { it.domain == domain }
        // Counted from raw headers; the existing record for this domain does
        // not count toward the cap.
        val otherUnconfirmed = records.count {
            it.header?.userTag == context.userTag &&
                it.header.state == PendingRecordState.UNCONFIRMED
        } - (if (existing == null) 0 else 1)
        if (existing == null) {
            if (otherUnconfirmed >= UNCONFIRMED_DOMAIN_CAP) throw PendingWriteStoreException(
                PendingWriteStoreException.Reason.DOMAIN_CAP_REACHED,
            )
            // Stamping happens before truncation, so every kept candidate shares `context.now`.
            val fresh = batch(generate(), context.now).take(MAX_CANDIDATES)
            val header = PendingRecordHeader(
                recordId = context.makeRecordId(),
                revision = 1,
                userTag = context.userTag,
                vaultEpoch = context.vaultEpoch,
                keyId = PendingWriteRecord.keyId(context.vaultKey),
                op = PendingRecordOp.CREATE,
                state = PendingRecordState.UNCONFIRMED,
                createdAt = context.now,
            )
            store(
                PendingWriteRecord.encode(
                    header, PendingRecordBody.Candidates(domain, null, fresh), context.vaultKey,
                ),
                header.recordId,
            )
            return@locked fresh
        }
        // A record with no candidates falls back to 0. The age is then far outside the window, so
        // it regenerates.
        val newest = existing.candidates.maxOfOrNull { it.createdAt } ?: 0L
        val age = context.now - newest
        // The window is half-open: an age of 1,799,999 ms reuses and 1,800,000 regenerates. A
        // negative age (a clock set back) also regenerates.
        if (offerStored && (age in 0..<REUSE_WINDOW_MS)) {
            val stored = if (hideFilled)
                existing.candidates.filterNot { it.filledAt != null }
            else
                existing.candidates
            // If every stored candidate is filled and hidden, this falls through to generating
            // fresh ones.
            if (stored.isNotEmpty()) return@locked stored
        }
        // When `merge` returns null, nothing is written and an empty list is offered.
        val (merged, offered) = merge(existing.candidates, batch(generate(), context.now))
            ?: return@locked emptyList() // every slot holds a filled candidate
        // Here `createdAt` moves to now, unlike in `confirmGenerated` and `markFilled`.
        rewrite(existing, merged, context, context.now)
        offered
    }

    /**
     * Removes every stored record whose header names [userTag] or [keyId];
     * no vault key is needed.
     */
    fun wipe(userTag: String, keyId: String) {
        locked {
            // A match on either field deletes. Records with unreadable headers are never removed
            // here.
            readAll().filter { record ->
                record.header?.let { it.userTag == userTag || it.keyId == keyId } == true
            }.forEach { it.file.delete() }
        }
    }

    fun unconfirmedCandidates(domain: String, userTag: String, vaultKey: ByteArray): List<PendingCandidate> = locked {
        unconfirmed(readAll(), userTag, vaultKey)
            .filter { it.domain == domain }
            .flatMap { it.candidates }
    }


    companion object {
        const val EXTENSION = "wpw"
        const val MAX_CANDIDATES = 6
        /**
         * 30 minutes, which is 1,800,000 ms.
         */
        const val REUSE_WINDOW_MS = 30L * 60 * 1000
        const val CONFIRMED_CAP = 100
        const val UNCONFIRMED_DOMAIN_CAP = 20
        const val DROP_UNFILLED_BATCH_AFTER_CONFIRM = false
        const val OFFER_STORED_CANDIDATES_UNDER_REQUIRE_AUTH = true

        /**
         * Keyed by absolute path, so every store over the same directory in this process shares
         * one mutex.
         */
        private val processLocks = LinkedHashMap<String, ReentrantLock>()
        private fun processLock(directory: File): ReentrantLock = synchronized(processLocks) {
            processLocks.getOrPut(directory.absolutePath) { ReentrantLock() }
        }

        /** A store in the `pending-writes` folder of the no-backup directory. */
        fun forNoBackupDir(noBackupFilesDir: File) =
            PendingWriteStore(File(noBackupFilesDir, "pending-writes"))

        /**
         * Merges [fresh] candidates into [existing] ones within
         * [MAX_CANDIDATES], dropping unfilled existing candidates first to
         * make room. Returns (merged, offered), or `null` when no fresh
         * candidate fits, so the caller must write nothing.
         */
        fun merge(
            existing: List<PendingCandidate>,
            fresh: List<PendingCandidate>,
        ): Pair<List<PendingCandidate>, List<PendingCandidate>>? {
            val base = existing.toMutableList()
            // Drop unfilled existing candidates in stored order until the
            // fresh ones fit; filled candidates are kept.
            var index = 0
            // Example with the cap of 6: existing [u0, f1, u2, f3, u4] plus 3 fresh gives 8. u0
            // and u2 are removed and the filled ones are skipped, leaving [f1, f3, u4], and the
            // loop stops at 6.
            while (base.size + fresh.size > MAX_CANDIDATES && index < base.size) {
                if (base[index].filledAt == null) base.removeAt(index) else index++
            }
            // With six filled candidates, nothing fits and null is returned. More than six fresh
            // candidates with no existing ones are cut to six.
            val offered = fresh.take(maxOf(0, MAX_CANDIDATES - base.size))
            if (offered.isEmpty()) return null
            return base + offered to offered
        }

        /** Writes [bytes] to [target] through an fsynced hidden temp file and a rename. */
        fun writeDurably(directory: File, target: File, bytes: ByteArray) {
            directory.mkdirs()
            // The leading dot and the `.tmp` extension keep the temp file out of `readAll`.
            // Staying in the same directory keeps the rename on one filesystem.
            val temporary = File(directory, ".${target.name}.tmp")
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                // The bytes reach the disk before the rename makes them visible under the target
                // name.
                output.fd.sync()
            }
            if (!temporary.renameTo(target)) {
                // The temp file is removed so a failed move leaves no stray file behind.
                temporary.delete()
                error("could not move ${target.name} into place")
            }
        }

    }
}
