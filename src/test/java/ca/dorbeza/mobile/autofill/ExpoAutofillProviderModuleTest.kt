package ca.dorbeza.mobile.autofill

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import appserver.DalServer
import ca.dorbeza.mobile.host.JsHost
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Base64
import java.util.UUID

/**
 * Robolectric provides the application, package manager, preferences and file directories that
 * these calls use.
 */
@RunWith(RobolectricTestRunner::class)
class ExpoAutofillProviderModuleTest {
    private val js = JsHost().start()
    private val ctx = js.app
    /**
     * Byte i of the key is 7i+1 (1, 8, 15, …), so the envelopes built here and the reader's checks
     * use the same fixed bytes.
     */
    private val key = ByteArray(32) { (it * 7 + 1).toByte() }
    /**
     * This is the hex form the module takes, and the storage check below looks for this exact
     * string in the preferences file.
     */
    private val keyHex = PendingWriteRecord.hex(key)
    /**
     * These are 64 hex characters, the shape sharePendingIdentity accepts, unlike the "not hex"
     * call.
     */
    private val userTag = "ab".repeat(32)
    /**
     * A real UUID is needed because the reader drops identities whose id is not one.
     */
    private val identityId = UUID.randomUUID().toString()

    /**
     * Returns JsHost's Result: a value on resolve, a code and message on reject, or a TIMEOUT
     * rejection after 20 seconds.
     */
    private fun call(fn: String, vararg args: Any?) = js.call("ExpoAutofillProvider", fn, *args)
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * Builds version 1 cache JSON with the given entries, one association of com.example.app to
     * e1, and one identity; extra is spliced in just before "identities", so it must end with a
     * comma.
     */
    private fun plaintext(entries: String = LOGIN, extra: String = "") =
        """{"v":1,"entries":[$entries],"associations":[{"pkg":"com.example.app","eid":"e1"}],$extra
           "identities":[{"id":"$identityId","label":"Work"}]}"""

    /**
     * The counter is what the reader compares for rollback, and tamper yields an envelope that
     * fails the HMAC check.
     */
    private fun envelope(json: String, counter: Int, tamper: Boolean = false) = cacheEnvelope(key, json, counter, tamper)

    private fun read() = VaultCacheReader.readAndValidateCache(ctx, key)
    /**
     * Returns the CacheError that block throws, or null when the read succeeds; any other
     * exception still fails the test.
     */
    private fun refusal(block: () -> Unit): CacheError? = try {
        block(); null
    } catch (e: CacheError) {
        e
    }

    @Test
    fun writtenCacheReadsBackWithItsEntries() {
        // "#3366ff" has no alpha byte, yet the expected marker below is 0xFF3366FF, so a six-digit
        // colour reads as opaque.
        val envelope = envelope(plaintext(extra = """"marker":{"text":"blue fox","color":"#3366ff"},"""), 3)
        assertFalse(call("writeCache", envelope).rejected)
        // readCache hands back the same base64 string that was written.
        assertEquals(envelope, call("readCache").value)
        val cache = read()
        val entry = cache.entries.single()
        assertEquals(listOf("e1", "Example", "https://example.com", "ann"), listOf(entry.id, entry.label, entry.url, entry.username))
        assertArrayEquals("hunter2".toByteArray(), entry.passwordBytes)
        assertEquals(listOf(UserAppAssociation("com.example.app", "e1")), cache.userAssociations)
        assertEquals(AntiPhishingMarker("blue fox", 0xFF3366FF.toInt()), cache.antiPhishingMarker)
        assertEquals(listOf(CacheIdentity(identityId, "Work")), cache.identities)

        // A malformed argument is refused and nothing is written.
        assertTrue(call("writeCache", "not base64!").rejected)
        // The envelope written first is still the stored one.
        assertEquals(envelope, call("readCache").value)
    }

    @Test
    fun tamperedRolledBackAndStaleCachesAreRefused() {
        call("writeCache", envelope(plaintext(), 5))
        // Reading counter 5 first gives the later counter 4 a seen value to fall below.
        read()
        call("writeCache", envelope(plaintext(), 4))
        assertTrue(refusal(::read) is CacheError.CounterRollback)

        // Counter 6 passes the rollback check, so only the freshness deadline decides the next
        // reads: one second in the past gives Stale, and a minute ahead reads again. The values
        // are Doubles, as JavaScript numbers would be.
        call("writeCache", envelope(plaintext(), 6))
        call("setCacheFreshUntil", System.currentTimeMillis() - 1000.0)
        assertTrue(refusal(::read) is CacheError.Stale)
        call("setCacheFreshUntil", System.currentTimeMillis() + 60_000.0)
        read()

        // HMAC failures are counted: after five in a row even the good cache is refused for a while.
        val good = envelope(plaintext(), 6)
        // good also has counter 6, so once it is written back, only the failure count can refuse
        // it.
        call("writeCache", envelope(plaintext(), 6, tamper = true))
        repeat(5) { assertTrue(refusal(::read) is CacheError.HmacMismatch) }
        call("writeCache", good)
        // The reset runs even when the assertion fails, so this test cannot rate-limit later
        // tests.
        try {
            assertTrue(refusal(::read) is CacheError.RateLimited)
        } finally {
            // consecutiveFailures is private on the VaultCacheReader object, hence the reflection,
            // with the object itself as the receiver.
            VaultCacheReader::class.java.getDeclaredField("consecutiveFailures").apply { isAccessible = true }
                .setInt(VaultCacheReader, 0)
        }

        // Clearing removes the stored envelope: readCache resolves null, and the reader reports
        // NoCache rather than a parse error.
        call("clearAutofillCredentialData")
        assertNull(call("readCache").value)
        assertTrue(refusal(::read) is CacheError.NoCache)
    }

    @Test
    fun malformedContentIsRejectedAndCounted() {
        // A bad marker and a non-UUID identity are dropped; a bad entry rejects the whole cache.
        call("writeCache", envelope(plaintext(extra = """"marker":{"text":"","color":"blue"},""")
            .replace(identityId, "not-a-uuid"), 1))
        // The cache still reads; only the marker (empty text, colour "blue") and the identity are
        // dropped.
        val cache = read()
        assertNull(cache.antiPhishingMarker)
        assertTrue(cache.identities.isEmpty())
        // An entry type given as a string instead of the integer 0 refuses the whole cache.
        call("writeCache", envelope(plaintext(LOGIN.replace("\"type\":0", "\"type\":\"login\"")), 1))
        assertTrue(refusal(::read) is CacheError.MalformedEntry)
        // A password of "a" is not valid base64, so the entry, and with it the cache, is refused.
        call("writeCache", envelope(plaintext(LOGIN.replace("aHVudGVyMg==", "a")), 1))
        assertTrue(refusal(::read) is CacheError.MalformedEntry)
        // These counts tally this test's cases: one marker dropped, one identity id dropped, and
        // two caches refused by the two malformed entries.
        assertEquals(mapOf("markerParseFailures" to 1, "rejectedIds" to 1, "rejectedCaches" to 2),
            call("getCacheReaderCounters").value)
    }

    @Test
    fun masterKeyIsStoredSealedAndCleared() {
        // The 64-hex key is accepted and reads back as the same 32 bytes.
        assertFalse(call("shareMasterKey", keyHex).rejected)
        assertArrayEquals(key, SecureMasterKeyStore.read(ctx))
        // The only value in that preferences file does not contain the hex key.
        val raw = ctx.getSharedPreferences("dorbeza_autofill_key", Context.MODE_PRIVATE).all.values.single().toString()
        assertFalse(raw.contains(keyHex))
        // Two bytes of hex are refused, and the stored key is left untouched.
        assertTrue(call("shareMasterKey", "12ab").rejected)
        assertArrayEquals(key, SecureMasterKeyStore.read(ctx))
        call("clearSharedMasterKey")
        assertNull(SecureMasterKeyStore.read(ctx))

        // First-run cleanup removes a leftover key and cache once, never again.
        call("shareMasterKey", keyHex)
        // A key and a cache are both present before the first cleanup.
        call("writeCache", envelope(plaintext(), 1))
        call("cleanupOrphanedData")
        assertNull(SecureMasterKeyStore.read(ctx))
        assertNull(call("readCache").value)
        // After the first cleanup, a key shared again survives a second call, so that call removes
        // nothing.
        call("shareMasterKey", keyHex)
        call("cleanupOrphanedData")
        assertArrayEquals(key, SecureMasterKeyStore.read(ctx))
    }

    @Test
    fun pendingWritesAreListedReplacedAndDeletedByRevision() {
        // The salt is 64 lowercase hex characters (32 bytes) and is the same on each call.
        val salt = call("getInstallSalt").value as String
        assertTrue(salt.matches(Regex("[0-9a-f]{64}")))
        assertEquals(salt, call("getInstallSalt").value)
        // The number 7 reads back as 7L in the stored identity, while bad hex with a null number
        // is rejected.
        assertFalse(call("sharePendingIdentity", userTag, 7).rejected)
        assertTrue(call("sharePendingIdentity", "not hex", null).rejected)
        val identity = PendingIdentityStore(ctx.noBackupFilesDir).readIdentity()
        assertEquals(PendingIdentityStore.Identity(userTag, 7L), identity)

        // This store sits over noBackupFilesDir, the directory listPendingWrites reads, so the
        // record written here is listed.
        val store = PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir)
        val fields = PendingAutofillWrites.CreateFields("Example", "https://example.com", "ann", "pw",
            PendingAutofillWrites.Source.TYPED, null, identityId)
        // 1000L is the time passed in, and the cast fails the test if appendCreate returns any
        // outcome other than Written.
        val written = PendingAutofillWrites.appendCreate(store, identity, key, fields, 1000L)
            as PendingAutofillWrites.Outcome.Written
        val listed = call("listPendingWrites").value as List<*>
        val record = listed.single() as Map<*, *>
        assertEquals(written.recordId, record["recordId"])
        // The listed file is the encrypted record as base64; decrypting it with the key gives the
        // header and a Create body holding the typed password.
        val (header, body) = PendingWriteRecord.decrypt(Base64.getDecoder().decode(record["file"] as String), key)
        assertEquals("pw", (body as PendingRecordBody.Create).password)

        val newId = UUID.randomUUID().toString()
        // The replacement is encoded at revision 2 under a new id.
        val next = b64(PendingWriteRecord.encode(header.copy(recordId = newId, revision = 2), body, key))
        // Replace needs the current revision: 2 does not match the stored 1 and resolves false,
        // while 1 succeeds, after which only newId is listed.
        assertEquals(false, call("replacePendingWrite", written.recordId, 2, newId, next).value)
        assertEquals(true, call("replacePendingWrite", written.recordId, 1, newId, next).value)
        assertEquals(listOf(newId), (call("listPendingWrites").value as List<*>).map { (it as Map<*, *>)["recordId"] })
        // Delete checks the revision the same way, and it is now 2, from the replacement.
        assertEquals(false, call("deletePendingWrite", newId, 1).value)
        assertEquals(true, call("deletePendingWrite", newId, 2).value)
        assertEquals(emptyList<Any>(), call("listPendingWrites").value)

        call("clearPendingIdentity")
        // After clearPendingIdentity there is no identity left to read.
        assertNull(PendingIdentityStore(ctx.noBackupFilesDir).readIdentity())
    }

    @Test
    fun userAssociationsAreSavedListedAndRemoved() {
        call("saveUserAssociation", "e1", "com.example.app")
        // A saved association is stored with type "user", and readUserAssociations returns the
        // same pair.
        assertEquals("""[{"pkg":"com.example.app","eid":"e1","type":"user"}]""", call("getUserAssociations").value)
        assertEquals(listOf(UserAppAssociation("com.example.app", "e1")),
            ExpoAutofillProviderModule.readUserAssociations(ctx))
        call("removeUserAssociation", "e1", "com.example.app")
        assertEquals("[]", call("getUserAssociations").value)
        // A file that fails to read is left as it is, not replaced by the next change alone.
        val file = java.io.File(ctx.filesDir, "dorbeza_user_associations.bin").apply { writeBytes(ByteArray(40)) }
        // The 40 zero bytes are still there, byte for byte, after the save.
        call("saveUserAssociation", "e2", "com.example.app")
        assertArrayEquals(ByteArray(40), file.readBytes())

        // The icon of an associated app, as PNG: the package manager gives it (here the host sets it).
        shadowOf(ctx.packageManager).setApplicationIcon("com.example.app", ColorDrawable(Color.RED))
        // getAppIcon returns a PNG data URL, and the prefix is stripped before decoding.
        val png = Base64.getDecoder().decode((call("getAppIcon", "com.example.app").value as String)
            .removePrefix("data:image/png;base64,"))
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The icon is drawn at 96 by 96 and its centre pixel (48, 48) is red, while an unknown
        // package resolves null.
        assertEquals(listOf(96, 96, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(48, 48)))
        assertNull(call("getAppIcon", "no.such.app").value)
    }

    @Test
    fun dalSyncStoresWhatTheServerAnswers() {
        // Each domain maps to the statement list that DalServer serves, and the server is given
        // the same token the relay call sends.
        val sites = mapOf(
            "example.com" to JSONArray(statement("com.example.app", "AA:BB")),
            "shop.example.net" to JSONArray(statement("net.example.shop", "CC:DD")),
        )
        DalServer(sites, "session-token").start().use { server ->
            // The relay (no CDN URL): a batch for the domains given.
            call("triggerDALSync", """["Example.com"]""", "session-token", server.url, "")
            // "Example.com" was sent but is cached under "example.com", and the package lookup
            // gives that domain with its fingerprints.
            assertEquals(listOf("com.example.app" to listOf("AA:BB")), DALResolver.cachedAppsFor(ctx, "example.com"))
            assertEquals(mapOf("example.com" to listOf("AA:BB")),
                DALResolver.getDeclaredDomainsForPackage(ctx, "com.example.app"))
            // The CDN: one fetch per domain.
            call("triggerDALSync", """["example.com","shop.example.net"]""", "", server.url, server.url)
            // With a CDN URL and no token, both domains are cached, and example.com keeps the same
            // answer.
            assertEquals(listOf("net.example.shop" to listOf("CC:DD")), DALResolver.cachedAppsFor(ctx, "shop.example.net"))
            assertEquals(listOf("com.example.app" to listOf("AA:BB")), DALResolver.cachedAppsFor(ctx, "example.com"))
        }
        call("wipeAutofillData")
        // wipeAutofillData clears the DAL cache as well.
        assertNull(DALResolver.cachedAppsFor(ctx, "example.com"))
    }

    @Test
    fun securityTierAndHardwareAnswerFromTheDevice() {
        // Under Robolectric the tier is credential_provider, and the device reads as not
        // compromised.
        assertEquals("credential_provider", call("getSecurityTier").value)
        assertEquals(false, call("isDeviceCompromised").value)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        // The answer follows the ABI list: an arm64 list gives true and an x86 list gives false.
        assertEquals(true, call("hasHardwareAES").value)
        ShadowBuild.setSupportedAbis(arrayOf("x86_64", "x86"))
        assertEquals(false, call("hasHardwareAES").value)
    }

    /**
     * Builds one Digital Asset Links statement that grants both relations to an android_app target
     * with one fingerprint.
     */
    private fun statement(pkg: String, fingerprint: String) = """[{
        "relation": ["delegate_permission/common.handle_all_urls", "delegate_permission/common.get_login_creds"],
        "target": {"namespace": "android_app", "package_name": "$pkg", "sha256_cert_fingerprints": ["$fingerprint"]}}]"""

    private companion object {
        /**
         * The id e1 matches the association in plaintext; type is the integer 0 and the password
         * is base64, and the malformed-content test breaks each of these in turn.
         */
        const val LOGIN = """{"id":"e1","type":0,"label":"Example","url":"https://example.com","username":"ann",
            "password":"aHVudGVyMg=="}"""
    }
}
