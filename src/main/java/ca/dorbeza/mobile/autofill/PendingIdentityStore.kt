/*
 * Persists autofill settings as files under one directory: an identity record, a language code, a
 * generator preset and an install salt. Readers turn any read or parse failure into null or a
 * default, while writers validate input and all go through PendingWriteStore.writeDurably. The
 * salt is created once under a thread monitor plus a file lock, then reused.
 */
package ca.dorbeza.mobile.autofill

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom
import org.json.JSONObject

class PendingIdentityStore(private val filesDir: File) {
    private val identityFile get() = File(filesDir, "pending-identity.json")
    private val languageFile get() = File(filesDir, "autofill-language")
    private val presetFile get() = File(filesDir, "autofill-generator-preset.json")
    private val saltFile get() = File(filesDir, "pending-install-salt")

    /**
     * A missing file, malformed JSON or missing userTag throws inside runCatching and yields null.
     */
    fun readIdentity(): Identity? = runCatching {
        val json = org.json.JSONObject(identityFile.readText())
        val userTag = json.getString("userTag")
        if (!HEX_64.matches(userTag)) return null
        // isNull is true for an absent key as well as JSON null, so a record without vaultEpoch
        // reads back as null.
        Identity(userTag, if (json.isNull("vaultEpoch")) null else json.getLong("vaultEpoch"))
    }.getOrNull()

    /**
     * Throws IllegalArgumentException before writing, so a file never holds a userTag that
     * readIdentity would reject.
     */
    fun storeIdentity(identity: Identity) {
        require(HEX_64.matches(identity.userTag)) { "userTag must be 64 hex characters" }
        val value = CanonicalJson.Obj(mapOf(
            "userTag" to CanonicalJson.Str(identity.userTag),
            "vaultEpoch" to (identity.vaultEpoch?.let { CanonicalJson.Integer(it) } ?: CanonicalJson.Null),
        )).encoded()
        writeAtomically(identityFile, value)
    }

    fun deleteIdentity() { identityFile.delete() }

    /**
     * Whitespace is trimmed first, so "fr\n" is accepted; any other value gives null.
     */
    fun language(): String? = runCatching { languageFile.readText().trim() }.getOrNull()
        ?.takeIf { it == "fr" || it == "en" }

    fun setLanguage(locale: String) {
        require(locale == "fr" || locale == "en") { "unsupported locale" }
        writeAtomically(languageFile, locale)
    }

    /**
     * Any failure, including a missing file, falls back to STANDARD.
     */
    fun generatorPreset(): PasswordGeneratorPreset = runCatching {
        PasswordGeneratorPreset.fromMap(org.json.JSONObject(presetFile.readText()).let { json ->
            json.keys().asSequence().associateWith { json.opt(it) }
        })
    }.getOrNull() ?: PasswordGeneratorPreset.STANDARD

    fun setGeneratorPresetJson(json: String?) {
        // Null clears the saved preset, so the next generatorPreset call returns STANDARD.
        if (json == null) presetFile.delete() else writeAtomically(presetFile, json)
    }

    @Throws(IOException::class)
    fun installSaltHex(): String {
        // The monitor serialises threads in this process; the file lock below covers other
        // processes.
        synchronized(SALT_LOCK) {
            filesDir.mkdirs()
            // File lock guards salt creation across processes.
            RandomAccessFile(File(filesDir, ".pending-install-salt.lock"), "rw").use { lock ->
                lock.channel.lock().use {
                    if (!saltFile.exists()) {
                        // 32 random bytes encode to 64 hex characters.
                        val salt = ByteArray(32).also(SecureRandom()::nextBytes)
                        val hex = PendingWriteRecord.hex(salt)
                        writeAtomically(saltFile, hex)
                        return hex
                    }
                    val existing = saltFile.readText().trim()
                    // A corrupt salt throws IllegalStateException instead of being regenerated, so
                    // an existing salt is never replaced.
                    check(HEX_64.matches(existing)) { "install salt is unreadable" }
                    return existing
                }
            }
        }
    }

    private fun writeAtomically(target: File, text: String) {
        PendingWriteStore.writeDurably(filesDir, target, text.toByteArray())
    }

    private companion object {
        val HEX_64 = Regex("^[0-9a-f]{64}$")
        val SALT_LOCK = Any()
    }

    data class Identity(val userTag: String, val vaultEpoch: Long?)
}
