/*
 * Merges cached passkey entries with pending passkey creations from no-backup storage into one
 * list, wiping the private-key bytes of every copy it discards.
 */
package ca.dorbeza.mobile.autofill

import android.content.Context
import android.util.Base64

/**
 * Passkey entries from the cache combined with the pending passkeys kept on this device.
 */
internal object PasskeyEntries {
  /**
   * The private key is stored as unwrapped Base64; a malformed string makes decode throw.
   */
  private fun entryOf(body: PendingRecordBody.PasskeyCreate): CacheEntry =
          CacheEntry(
                  body.clientEntryId,
                  3,
                  body.label,
                  body.rpId,
                  body.userName,
                  ByteArray(0),
                  body.credentialId,
                  body.userHandle,
                  Base64.decode(body.privateKey, Base64.NO_WRAP),
                  0L,
          )

  fun load(
          context: Context,
          vaultKey: ByteArray,
          cache: ParsedCache,
  ): List<CacheEntry> {
    // Entry type 3 marks passkeys.
    val synced = cache.entries.filter { it.entryType == 3 }
    val identity = PendingIdentityStore(context.noBackupFilesDir).readIdentity()
    // A failure while reading the pending writes yields no pending passkeys instead of failing the
    // whole load.
    val incomplete = runCatching {
      PendingAutofillWrites.keptPasskeys(
        PendingWriteStore.forNoBackupDir(context.noBackupFilesDir),
        identity,
        vaultKey,
      )
    }.getOrDefault(emptyList())
      .map { entryOf(it.body) }
    // Only the first cached entry for a credentialId is compared with a pending one.
    val bySynced = synced.groupBy { it.credentialId }
    val incompleteIds = mutableSetOf<String>()
    // A pending passkey already in the cache is dropped; if its key differs, the cached entry is hidden too.
    val surfaced = incomplete
      .filterNot { incompleteEntry ->
        bySynced[incompleteEntry.credentialId]?.firstOrNull()?.let { sourceEntry ->
          if (!sourceEntry.privateKeyBytes.contentEquals(incompleteEntry.privateKeyBytes)) {
            incompleteIds += incompleteEntry.credentialId
          }
          CryptoHelper.zeroMemory(incompleteEntry.privateKeyBytes)
          true
        } ?: false
      }
    // Example: cached A and B, and pending A with a different key; pending A is wiped and dropped,
    // cached A is wiped and removed, so only B is returned.
    return (synced + surfaced).mapNotNull { entry ->
      val demoted = entry.credentialId in incompleteIds
      if (demoted) CryptoHelper.zeroMemory(entry.privateKeyBytes)
      if (demoted) null else entry
    }
  }
}
