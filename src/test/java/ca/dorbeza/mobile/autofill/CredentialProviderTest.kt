/*
 * Drives the Credential Manager provider service and its sheets the way the system would, against
 * a vault cache that the app's module writes under a fixed master key. The init block shares the
 * key and a pending identity, writes a cache holding one login and one passkey for example.com,
 * and installs the calling app with its certificate. It then syncs Digital Asset Links from a
 * local server, so example.com links both that app and this package. Each test gets a fresh
 * service from provider() and reads its answer through answer(). Entries are opened with launch(),
 * whose second half waits for the activity's result.
 */
package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.provider.Settings
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST
import android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE
import android.widget.Button
import android.widget.ImageView
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreatePasswordCredentialRequest
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialOption
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PasswordCredentialEntry
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import appserver.DalServer
import ca.dorbeza.mobile.R
import ca.dorbeza.mobile.host.JsHost
import device.ShadowCredentialManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * The Credential Manager provider as the system drives it: a third-party app (com.example.app,
 * linked to example.com by its Digital Asset Links) asks for its login and passkey and registers a
 * passkey; the app itself asks through the module, the system stand-in routing it to the app's own
 * provider.
 */
@RunWith(RobolectricTestRunner::class)
class CredentialProviderTest {
    private val js = JsHost().start()
    private val ctx = js.app
    /**
     * These bytes are the master key handed to the module, the key the cache envelope is built
     * under, and the key that later reads the kept writes, so all three agree.
     */
    private val key = ByteArray(32) { (it * 5 + 3).toByte() }
    /**
     * first is the private key stored in the cache's passkey entry; second is the public key that
     * checks the module's assertion.
     */
    private val passkey = CryptoHelper.generateP256KeyPair()
    /**
     * The certificates are arbitrary bytes: statement() fingerprints the same bytes that signing()
     * installs, so the links match the installed packages.
     */
    private val appCert = "example app certificate".toByteArray()
    private val ownCert = "dorbeza certificate".toByteArray()
    /**
     * This one caller is the third-party app in every begin request and in the clear request.
     */
    private val caller = CallingAppInfo(APP, signing(appCert))

    init {
        // The keyguard reports a secure device for all of these tests.
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The caller's package is installed with the caller's own signing info, so a package
        // manager lookup agrees with the CallingAppInfo.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = APP; signingInfo = caller.signingInfo })
        // This package's own signing info is replaced with ownCert, so its link statement below
        // matches it.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signingInfo = signing(ownCert)
        // A random identity id is used on each run; the cache lists just this one identity.
        val identityId = UUID.randomUUID().toString()
        val privateKey = Base64.getEncoder().encodeToString(passkey.first)
        module("shareMasterKey", PendingWriteRecord.hex(key))
        // This identity is what PendingIdentityStore reads back when the kept passkey is checked.
        module("sharePendingIdentity", "ab".repeat(32), 7)
        // The cache holds login e1 (type 0, with a full https URL) and passkey p1 (type 3, with a
        // bare host), both for user ann. The passkey's private key is the generated one, and the
        // envelope counter is 1.
        module("writeCache", cacheEnvelope(key, """{"v":1,"entries":[
            {"id":"e1","type":0,"label":"Example","url":"https://example.com","username":"ann","password":"aHVudGVyMg=="},
            {"id":"p1","type":3,"label":"Example","url":"example.com","username":"ann","credentialId":"Y3JlZC0x",
             "userHandle":"dXNlci0x","privateKey":"$privateKey","signCount":4}],
            "identities":[{"id":"$identityId","label":"Work"}]}""", 1))
        // Two statements delegate get_login_creds for example.com: one to the caller app and one
        // to this package.
        val links = """[${statement(APP, appCert)},${statement(ctx.packageName, ownCert)}]"""
        // use closes the server when the block ends, so the sync has to fetch the links during the
        // module call.
        DalServer(mapOf("example.com" to org.json.JSONArray(links)), "token").start().use {
            module("triggerDALSync", """["example.com"]""", "token", it.url, "")
        }
    }

    @Test
    fun beginGetListsTheLinkedAppsPasskeyAndLoginUntilStateIsCleared() {
        // The caller is linked to example.com, so it sees the passkey entry first and then the
        // login, both for ann.
        val entries = beginGet(BeginGetPasswordOption(emptySet(), Bundle(), "pw"), passkeyOption()).credentialEntries
        assertEquals(2, entries.size)
        assertEquals("ann", (entries[0] as PublicKeyCredentialEntry).username)
        assertEquals("ann", (entries[1] as PasswordCredentialEntry).username)

        // Clearing state removes the stored master key.
        answer<Void?, ClearCredentialException> { provider().onClearCredentialStateRequest(ProviderClearCredentialStateRequest(caller), CancellationSignal(), it) }
        assertNull(SecureMasterKeyStore.read(ctx))
        // Without a master key, the one password entry is a sign-in prompt whose username is the
        // login-required string.
        val signIn = beginGet(BeginGetPasswordOption(emptySet(), Bundle(), "pw")).credentialEntries.single()
        assertEquals(ctx.getString(R.string.autofill_login_required), (signIn as PasswordCredentialEntry).username)
    }

    @Test
    fun passwordEntryReturnsTheLoginAndAnUnlinkedAppMustConfirm() {
        val entry = beginGet(BeginGetPasswordOption(emptySet(), Bundle(), "pw")).credentialEntries.single()
        // The androidx option is rebuilt as a framework option by framework(), because the sheet
        // receives the framework request.
        val request = android.service.credentials.GetCredentialRequest(frameworkCaller(), listOf(GetPasswordOption().framework()))
        // A linked caller gets the login without a warning, and the pairing of app and entry is
        // recorded.
        val linked = launch((entry as PasswordCredentialEntry).pendingIntent, EXTRA_GET_CREDENTIAL_REQUEST, request)
        assertEquals(listOf("ann", "hunter2"), password(linked.second()))
        assertTrue(UserAppAssociation(APP, "e1") in AssociationStore.read(ctx))

        // Another app gets the login only once the person continues past the warning, which shows that app's icon.
        val otherIcon = ColorDrawable(Color.BLUE)
        // assertSame below checks that the warning shows this exact drawable instance.
        shadowOf(ctx.packageManager).setApplicationIcon("com.other.app", otherIcon)
        // The intent is built by hand with the entry id and a calling package that has no link to
        // example.com.
        val unlinked = Intent(ctx, CredentialProviderActivity::class.java)
            .putExtra(CredentialProviderActivity.EXTRA_ENTRY_ID, "e1")
            .putExtra(CredentialProviderActivity.EXTRA_CALLING_PACKAGE, "com.other.app")
        // Request code 2 keeps this PendingIntent distinct from others for the same component,
        // since extras do not make PendingIntents differ.
        val other = launch(PendingIntent.getActivity(ctx, 2, unlinked, PendingIntent.FLAG_MUTABLE), EXTRA_GET_CREDENTIAL_REQUEST, request)
        val warning = ShadowAlertDialog.getLatestAlertDialog()
        assertSame(otherIcon, warning.findViewById<ImageView>(R.id.mismatch_icon).drawable)
        // Only after the positive button is pressed does the sheet return the login and record the
        // new pairing.
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(listOf("ann", "hunter2"), password(other.second()))
        assertTrue(UserAppAssociation("com.other.app", "e1") in AssociationStore.read(ctx))
    }

    @Test
    fun passkeyRegistrationQueuesAVerifiableKeyAndAnswersTheApp() {
        val json = creationOptions("example.com")
        // A linked caller and a canonical relying party give exactly one create entry.
        val entry = beginCreate(BeginCreatePublicKeyCredentialRequest(json, caller, Bundle())).createEntries.single()
        val (sheet, result) = launch(entry.pendingIntent, EXTRA_CREATE_CREDENTIAL_REQUEST, createRequest(CreatePublicKeyCredentialRequest(json)))
        val create = sheet.findViewById<Button>(R.id.save_confirm)
        // The confirm button stays disabled while the sheet works in the background. until reports
        // whether it became enabled in time.
        assertTrue(js.until { create.isEnabled })
        create.performClick()
        // The framework response data is turned back into the androidx type by its type string.
        val response = CreateCredentialResponse.createFrom(PUBLIC_KEY,
            result()!!.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_RESPONSE, android.credentials.CreateCredentialResponse::class.java)!!.data)
        val registration = JSONObject((response as CreatePublicKeyCredentialResponse).registrationResponseJson)
        val clientData = JSONObject(String(WebAuthnBuilder.base64UrlDecode(registration.getJSONObject("response").getString("clientDataJSON"))))
        assertEquals("webauthn.create", clientData.getString("type"))

        // Exactly one passkey is kept in the no-backup queue. It is read with the shared identity
        // and key.
        val kept = PendingAutofillWrites.keptPasskeys(PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir),
            PendingIdentityStore(ctx.noBackupFilesDir).readIdentity(), key).single().body
        // The kept id is the one in the response. The rp id, user name and user handle come
        // straight from creationOptions.
        assertEquals(listOf(registration.getString("id"), "example.com", "ann", "dXNlci0x"),
            listOf(kept.credentialId, kept.rpId, kept.userName, kept.userHandle))
        // The stored public key is decoded and its first byte dropped before verifyP256 takes it.
        val publicKey = android.util.Base64.decode(kept.publicKey, android.util.Base64.DEFAULT).drop(1).toByteArray()
        val data = "challenge".toByteArray()
        // Signing with the kept private key and verifying with the kept public key shows the two
        // form one pair.
        assertTrue(CryptoHelper.verifyP256(publicKey, data, CryptoHelper.signP256(android.util.Base64.decode(kept.privateKey, android.util.Base64.DEFAULT), data)))
        // The new passkey's client entry id is paired with the caller app.
        assertTrue(UserAppAssociation(APP, kept.clientEntryId) in AssociationStore.read(ctx))
    }

    @Test
    fun createIsOfferedForPasswordsAndCanonicalOtherSitesOnly() {
        // A password create yields one entry, and it opens CredentialSaveActivity.
        val save = beginCreate(BeginCreatePasswordCredentialRequest(caller, Bundle())).createEntries.single()
        assertEquals(CredentialSaveActivity::class.java.name, shadowOf(save.pendingIntent).savedIntent.component!!.className)
        // None of these gets an entry. The first two differ from example.com only by case or a
        // trailing dot.
        for (rpId in listOf("Example.com", "example.com.", "vaultapp.example")) {
            assertTrue(rpId, beginCreate(BeginCreatePublicKeyCredentialRequest(creationOptions(rpId), caller, Bundle())).createEntries.isEmpty())
        }
        // The sheet itself refuses a non-canonical relying party.
        val sheet = PendingIntent.getActivity(ctx, 3, Intent(ctx, PasskeyRegisterActivity::class.java), PendingIntent.FLAG_MUTABLE)
        // Opened directly with a non-canonical rp id, the sheet answers with an exception of
        // TYPE_UNKNOWN instead of a response.
        val refused = launch(sheet, EXTRA_CREATE_CREDENTIAL_REQUEST, createRequest(CreatePublicKeyCredentialRequest(creationOptions("Example.com"))))
        assertEquals(android.credentials.CreateCredentialException.TYPE_UNKNOWN,
            refused.second()!!.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_EXCEPTION, android.credentials.CreateCredentialException::class.java)!!.type)
    }

    @Test
    fun aBrowserOriginMatchesTheRelyingPartyByItsHostAlone() {
        // Port and path are ignored; login.example.com is within example.com.
        assertTrue(PasskeyPolicy.rpIdMatchesOrigin("example.com", "https://login.example.com:8443/sign-in"))
        // The text before the @ is userinfo, so the host is evil.example and does not match.
        assertFalse(PasskeyPolicy.rpIdMatchesOrigin("example.com", "https://example.com:pw@evil.example/"))
    }

    @Test
    fun moduleSignsInThroughTheEnabledProviderAndMapsItsRefusals() {
        // Settings.Secure names this package's service as the enabled credential service, so the
        // module's requests reach the app's own provider.
        Settings.Secure.putString(ctx.contentResolver, "credential_service", "${ctx.packageName}/${WiggCredentialProviderService::class.java.name}")
        val assertion = module("getPasskeyAssertion", REQUEST)
        val json = JSONObject(assertion.value as String)
        val response = json.getJSONObject("response")
        val clientDataJson = WebAuthnBuilder.base64UrlDecode(response.getString("clientDataJSON"))
        // The signature covers authenticatorData followed by the SHA-256 of clientDataJSON, as
        // WebAuthn assertions define.
        val signed = WebAuthnBuilder.base64UrlDecode(response.getString("authenticatorData")) +
            MessageDigest.getInstance("SHA-256").digest(clientDataJson)
        assertEquals("Y3JlZC0x", json.getString("id"))
        assertEquals("webauthn.get", JSONObject(String(clientDataJson)).getString("type"))
        // The assertion verifies against the public half of the key stored in the cache.
        assertTrue(CryptoHelper.verifyP256(passkey.second, signed, WebAuthnBuilder.base64UrlDecode(response.getString("signature"))))

        // When the user declines, the module rejects with the cancelled code.
        js.userAccepts = false
        assertEquals("ERR_PASSKEY_CANCELLED", module("getPasskeyAssertion", REQUEST).code)
        // The app's own account is never offered to its own vault.
        assertEquals("ERR_PASSKEY_NO_PROVIDER", module("createPasskey", creationOptions("example.com")).code)
    }

    /**
     * Unlike a checked call, this returns rejections too, so a test can read their code.
     */
    private fun module(fn: String, vararg args: Any?) = js.call("ExpoAutofillProvider", fn, *args)

    /**
     * Each call sets up a new service instance. Only the stores under ctx carry state between
     * calls.
     */
    private fun provider() = Robolectric.setupService(WiggCredentialProviderService::class.java)

    /** What the provider answers through its callback (it answers before returning). */
    private fun <T, E : Throwable> answer(call: (OutcomeReceiver<T, E>) -> Unit): T {
        // The value stays null unless the provider calls back before returning. The !! then fails
        // the test.
        var result: Result<T>? = null
        call(object : OutcomeReceiver<T, E> {
            override fun onResult(value: T) { result = Result.success(value) }
            override fun onError(error: E) { result = Result.failure(error) }
        })
        // A provider error is rethrown here, so a refusal fails the calling test.
        return result!!.getOrThrow()
    }

    private fun beginGet(vararg options: BeginGetCredentialOption) = answer<BeginGetCredentialResponse, GetCredentialException> {
        provider().onBeginGetCredentialRequest(BeginGetCredentialRequest(options.toList(), caller), CancellationSignal(), it)
    }

    private fun beginCreate(request: BeginCreateCredentialRequest) = answer<BeginCreateCredentialResponse, CreateCredentialException> {
        provider().onBeginCreateCredentialRequest(request, CancellationSignal(), it)
    }

    /** Opens the entry as the system would; the second half waits for the activity's result. */
    private fun launch(entry: PendingIntent, extra: String, request: android.os.Parcelable): Pair<Activity, () -> Intent?> {
        var result: Intent? = null
        var done = false
        // The callback fires when the opened activity sets its result and finishes.
        val activity = ShadowCredentialManager.open(entry, extra, request) { result = it; done = true }
        // The getter idles until the result arrives and then returns it, which may be null.
        return activity to { js.until { done }; result }
    }

    /**
     * The framework CallingAppInfo carries the same package and signing info as caller.
     */
    private fun frameworkCaller() = android.service.credentials.CallingAppInfo(APP, caller.signingInfo)

    private fun createRequest(request: CreateCredentialRequest) =
        android.service.credentials.CreateCredentialRequest(frameworkCaller(), request.type, request.credentialData)

    private fun GetPasswordOption.framework() =
        android.credentials.CredentialOption.Builder(type, requestData, candidateQueryData).build()

    private fun password(result: Intent?): List<String> {
        val credential = result!!.getParcelableExtra(EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse::class.java)!!.credential
        // The framework credential is rebuilt as a PasswordCredential from its type and data,
        // giving id and password.
        val login = Credential.createFrom(credential.type, credential.data) as PasswordCredential
        return listOf(login.id, login.password)
    }

    /**
     * The option carries REQUEST as its request JSON, the same JSON the module sends.
     */
    private fun passkeyOption() = BeginGetPublicKeyCredentialOption(Bundle(), "pk", REQUEST)

    private fun signing(cert: ByteArray) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    /**
     * The fingerprint is the certificate's SHA-256 as colon-separated upper-case hex, so bytes 0A
     * and FF give "0A:FF".
     */
    private fun statement(pkg: String, cert: ByteArray) = """{"relation":["delegate_permission/common.get_login_creds"],
        "target":{"namespace":"android_app","package_name":"$pkg","sha256_cert_fingerprints":
        ["${MessageDigest.getInstance("SHA-256").digest(cert).joinToString(":") { "%02X".format(it) }}"]}}"""

    /**
     * alg -7 is COSE ES256, which fits the P-256 keys used here.
     */
    private fun creationOptions(rpId: String) = """{"rp":{"id":"$rpId","name":"Example"},
        "user":{"id":"dXNlci0x","name":"ann","displayName":"Ann"},"challenge":"Y2hhbGxlbmdl",
        "pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""

    private companion object {
        const val APP = "com.example.app"
        /**
         * This type string is what CreateCredentialResponse.createFrom needs to return a
         * public-key response.
         */
        const val PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        const val REQUEST = """{"rpId":"example.com","challenge":"Y2hhbGxlbmdl"}"""
    }
}
