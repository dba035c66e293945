package ca.dorbeza.mobile.autofill

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Owns the file format of `dorbeza_user_associations.bin`, the store of
 * user-authored app ↔ entry associations read by [AppDomainMatcher].
 *
 * The plaintext is a JSON array with one `{pkg, eid, type}` object per
 * association; it is encrypted with [KeystoreCrypto] before it is written.
 *
 * Writes are always atomic (temp + fsync + rename), so a reader sees either
 * the old file or the new file in full. Mutations are serialized by an
 * in-process monitor and a file lock on a separate lock file.
 */
object AssociationStore {

    private const val TAG = "WiggAutofill"

    private const val FILE_NAME = "dorbeza_user_associations.bin"
    /** Tmp file + lock for the serialized mutations. */
    private const val TMP_NAME = "dorbeza_user_associations.bin.tmp"
    private const val LOCK_NAME = "dorbeza_user_associations.lock"
    private val lock = Any()

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * Write `json` to the association file atomically.
     *
     * Implementation:
     * - Encrypt [json] via [KeystoreCrypto.DEFAULT]
     * - Write the ciphertext to a sibling tmp file (`<FILE_NAME>.tmp`)
     * - fsync the tmp file so the bytes are durable before rename
     * - rename into place, so the reader sees either the old file or the
     *   new file in full, never a partial write
     *
     * Failure mode is silent (logs and returns).
     */
    private fun writeAtomic(context: Context, json: String) {
        val target = file(context)
        // The tmp file sits in the same directory as the target, so the rename stays on one
        // filesystem.
        val tmp = File(context.filesDir, TMP_NAME)
        try {
            val ciphertext = KeystoreCrypto.DEFAULT.encrypt(json.toByteArray(Charsets.UTF_8))
            FileOutputStream(tmp).use { fos ->
                fos.write(ciphertext)
                fos.flush()
                // The bytes reach disk before the rename, so the rename can never expose a file
                // whose data was not written.
                fos.fd.sync()
            }
            // Atomic rename. On POSIX, rename(2) on the same filesystem is
            // atomic — concurrent readers see either the old bytes or the new
            // bytes in full, never a partial.
            if (!tmp.renameTo(target)) {
                // Fall back: delete target, rename.
                target.delete()
                // The target is already deleted at this point. If this rename also fails, readers
                // find no file and read "[]".
                if (!tmp.renameTo(target)) {
                    Log.w(TAG, "AssociationStore: atomic rename failed")
                    tmp.delete()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "AssociationStore: write failed: ${e.message}")
            // Removes a partly written tmp file so it cannot be renamed into place later.
            try { tmp.delete() } catch (_: Exception) {}
        }
    }

    /**
     * Serialized read-modify-atomic-write used by [add] and [remove].
     *
     * [transform] runs under the lock on the current content and returns
     * the new content, or null to leave the file untouched (e.g. an add
     * that found the pair already present). Acquisition order: in-process
     * monitor, then the OS file lock. Unreadable content ends the mutation
     * and leaves the file untouched, so no write replaces pairs that failed
     * to read.
     */
    private fun mutate(context: Context, transform: (JSONArray) -> JSONArray?) {
        // FileLock is held per process, so a second thread of this process trying to lock the same
        // file throws instead of waiting. The monitor is what serializes threads here.
        synchronized(lock) {
            val lockFile = File(context.filesDir, LOCK_NAME)
            try {
                // The lock lives on a separate file because the data file is swapped out by
                // rename, and a lock held on it would not cover its replacement.
                RandomAccessFile(lockFile, "rw").use { raf ->
                    val fileLock = raf.channel.lock()
                    try {
                        val current = JSONArray(readJson(context, orEmpty = false))
                        val next = transform(current)
                        if (next != null) writeAtomic(context, next.toString())
                    } finally {
                        try { fileLock.release() } catch (_: Exception) {}
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "AssociationStore: mutate failed: ${e.message}")
            }
        }
    }

    /**
     * Add the (package, entryId) pairing with the given [type]. An existing
     * pair is never duplicated; it is only upgraded to type "user".
     */
    fun add(context: Context, packageName: String, entryId: String, type: String) {
        mutate(context) { current ->
            for (i in 0 until current.length()) {
                val obj = current.getJSONObject(i)
                if (obj.getString("pkg") == packageName && obj.getString("eid") == entryId) {
                    // Already present: write only if the caller upgrades the
                    // type to "user". An authored entry is never downgraded
                    // — and never duplicated as a second element.
                    val existing = obj.optString("type", "user")
                    // The type is upgraded in place, keeping the pair at its position in the
                    // array.
                    return@mutate if (type == "user" && existing != "user") {
                        obj.put("type", "user")
                        current
                    } else null
                }
            }
            val entry = JSONObject()
            entry.put("pkg", packageName)
            entry.put("eid", entryId)
            entry.put("type", type)
            current.put(entry)
            current
        }
    }

    /** Remove the (package, entryId) pairing from the file; no-op if absent. */
    fun remove(context: Context, packageName: String, entryId: String) {
        mutate(context) { current ->
            val next = JSONArray()
            for (i in 0 until current.length()) {
                val obj = current.getJSONObject(i)
                // Drops every element matching the pair, not only the first. The array is always
                // returned, so the file is rewritten even when nothing matched.
                if (obj.getString("pkg") != packageName || obj.getString("eid") != entryId) {
                    next.put(obj)
                }
            }
            next
        }
    }

    /** Delete the association file. */
    fun clear(context: Context) {
        synchronized(lock) {
            try {
                file(context).delete()
            } catch (_: Exception) {
                Log.d(TAG, "AssociationStore: clear failed")
            }
        }
    }

    /**
     * Read the file and return its associations.
     *
     * Returns an empty list when the file is missing, unreadable, or
     * malformed. Callers in the matcher treat empty-list as
     * "no associations" → fail-closed.
     */
    fun read(context: Context): List<UserAppAssociation> {
        return try {
            val json = JSONArray(readJson(context))
            List(json.length()) { i ->
                val obj = json.getJSONObject(i)
                // The type field is not carried over. One malformed element makes the whole read
                // return an empty list.
                UserAppAssociation(obj.getString("pkg"), obj.getString("eid"))
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Read the file and return its decrypted JSON text (empty array `[]`
     * when the file is missing or empty, and when unreadable unless [orEmpty]
     * is false, which throws instead).
     */
    fun readJson(context: Context, orEmpty: Boolean = true): String {
        val f = file(context)
        if (!f.exists()) return "[]"
        return try {
            val ciphertext = f.readBytes()
            // An empty file is treated as no associations without attempting decryption.
            if (ciphertext.isEmpty()) "[]" else {
                val plaintext = KeystoreCrypto.DEFAULT.decrypt(ciphertext)
                String(plaintext, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            if (!orEmpty) throw e
            Log.d(TAG, "AssociationStore: unreadable, treating as empty")
            "[]"
        }
    }
}
