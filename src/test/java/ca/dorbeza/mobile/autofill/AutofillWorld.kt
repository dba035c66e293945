package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.ViewStructure
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import ca.dorbeza.mobile.R
import ca.dorbeza.mobile.host.JsHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowBuild
import java.lang.reflect.Proxy
import java.util.Base64

/**
 * Plays the app's JavaScript, the autofill framework and the user for the autofill tests: signs in
 * through the ExpoAutofillProvider module, shows forms in an app or a browser, hands their
 * AssistStructure to WiggAutofillService as the framework does, and runs the sheets its answers
 * open.
 */
class AutofillWorld {
    val js = JsHost().start()
    val app = js.app
    val key = ByteArray(32) { (it * 5 + 3).toByte() }
    val userTag = "c0".repeat(32)
    val identity = PendingIdentityStore.Identity(userTag, 1L)
    val identityIds = listOf("6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b", "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d")
    val queue get() = PendingWriteStore.forNoBackupDir(app.noBackupFilesDir)
    private var counter = 1

    init {
        ShadowBuild.setTags("release-keys")
    }

    fun module(fn: String, vararg args: Any?) =
        js.call("ExpoAutofillProvider", fn, *args).also { check(!it.rejected) { "$fn: $it" } }

    fun login(id: String, url: String, username: String, password: String) =
        """{"id":"$id","type":0,"label":"${url.substringAfter("//")}","url":"$url","username":"$username",""" +
            """"password":"${Base64.getEncoder().encodeToString(password.toByteArray())}"}"""

    /** The app shares the master key and the pending identity and writes the cache. */
    fun signIn(vararg logins: String, associations: String = "") {
        module("shareMasterKey", PendingWriteRecord.hex(key))
        module("sharePendingIdentity", userTag, 1.0)
        writeCache(logins.joinToString(","), associations)
    }

    /** A cache as VaultCacheReader reads it. */
    fun writeCache(entries: String, associations: String = "", freshForMs: Long = 7L * 24 * 3600 * 1000) {
        val json = """{"v":1,"entries":[$entries],"associations":[$associations],""" +
            """"marker":{"text":"blue fox","color":"#3366ff"},"identities":[""" +
            identityIds.mapIndexed { i, id -> """{"id":"$id","label":"Identity $i"}""" }.joinToString(",") + "]}"
        module("writeCache", cacheEnvelope(key, json, counter++))
        module("setCacheFreshUntil", (System.currentTimeMillis() + freshForMs).toDouble())
    }

    /** Installs a browser as the device would have it: preinstalled, with one signing certificate. */
    fun installBrowser(pkg: String) {
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature(ByteArray(64) { it.toByte() })))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            signingInfo = signing
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM }
        })
    }

    /**
     * A form, fields by autofill hint with the values typed in; on a web page when [domain] is
     * given, the new-password fields publishing [rules].
     */
    fun form(vararg fields: Pair<String, String>, domain: String? = null, rules: String? = null): Activity =
        Robolectric.buildActivity(FormActivity::class.java, Intent()
            .putExtra("hints", fields.map { it.first }.toTypedArray())
            .putExtra("values", fields.map { it.second }.toTypedArray())
            .putExtra("domain", domain).putExtra("rules", rules)).setup().get()

    /** The form's structure as the framework captures it for the app [pkg]. */
    private fun structure(form: Activity, pkg: String) = AssistStructure(form, true, 0).also {
        AssistStructure::class.java.getDeclaredField("mActivityComponent").apply { isAccessible = true }
            .set(it, ComponentName(pkg, "$pkg.Login"))
    }

    private fun context(form: Activity, pkg: String) =
        FillContext(1, structure(form, pkg), form.window.decorView.autofillId)

    fun fill(form: Activity, pkg: String): FillResponse? {
        var answer: FillResponse? = null
        val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IFillCallback::class.java)) { _, m, args ->
            if (m.name == "onSuccess") answer = args[0] as FillResponse?
            null
        } as IFillCallback
        val request = FillRequest(1, arrayListOf(context(form, pkg)), arrayListOf(), null, 0, null, null)
        Robolectric.setupService(WiggAutofillService::class.java)
            .onFillRequest(request, CancellationSignal(), FillCallback(binder, 1))
        return answer
    }

    /** The save request for the form as submitted; the service's answer (null: nothing to show). */
    fun save(form: Activity, pkg: String, filledIds: List<String> = emptyList(), state: Bundle? = null): IntentSender? {
        var answered = false
        var sender: IntentSender? = null
        val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISaveCallback::class.java)) { _, m, args ->
            if (m.name == "onSuccess") sender = args?.getOrNull(0) as IntentSender?
            answered = true
            null
        } as ISaveCallback
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }.newInstance(binder)
        Robolectric.setupService(WiggAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(context(form, pkg)), state, ArrayList(filledIds)), callback)
        until { answered }
        return sender
    }

    /** The activity an authentication or save answer opens. */
    fun intentOf(sender: IntentSender): Intent = shadowOf((sender as RoboIntentSender).pendingIntent).savedIntent

    fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Idles the main looper until [done] (the sheets work on a background thread). */
    fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun click(sheet: Activity, id: Int = R.id.sheet_primary) {
        until { sheet.findViewById<Button>(id).run { isShown && isEnabled } }
        sheet.findViewById<Button>(id).performClick()
        until { sheet.isFinishing || sheet.findViewById<Button>(id).isEnabled }
    }

    fun text(sheet: Activity, id: Int): String = sheet.findViewById<android.widget.TextView>(id).text.toString()

    /** The Dataset a sheet handed back to the framework, as {field index in form: value}. */
    fun filled(sheet: Activity, form: Activity): Map<Int, String> {
        val dataset = shadowOf(sheet).resultIntent
            .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
        val fields = (form.window.decorView.findViewWithTag<LinearLayout>("form")).let { f ->
            (0 until f.childCount).map { f.getChildAt(it).autofillId }
        }
        return dataset.fieldIds.indices.associate { fields.indexOf(dataset.fieldIds[it]) to dataset.fieldValues[it].textValue.toString() }
    }

    fun kept() = PendingAutofillWrites.keptCreates(queue, identity, key).map { it.body }
}

/** A form as an app or a web page shows it. */
class FormActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val domain = intent.getStringExtra("domain")
        val rules = intent.getStringExtra("rules")
        val values = intent.getStringArrayExtra("values")!!
        val form = object : LinearLayout(this) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                domain?.let { structure.setWebDomain(it) }
            }
        }
        form.tag = "form"
        // Kept in the autofill structure, so that its web domain is.
        form.importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_YES
        form.orientation = LinearLayout.VERTICAL
        for ((i, hint) in intent.getStringArrayExtra("hints")!!.withIndex()) {
            val field = object : EditText(this) {
                override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                    super.onProvideAutofillStructure(structure, flags)
                    if (hint == "new-password" && rules != null) {
                        structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").addAttribute("passwordrules", rules).build())
                    }
                }
            }
            field.setAutofillHints(hint)
            field.inputType = InputType.TYPE_CLASS_TEXT or
                if (hint.endsWith("password")) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
            field.setText(values[i])
            form.addView(field)
        }
        setContentView(form)
    }
}

/**
 * The cache envelope the app writes under [key], in base 64: version, counter, length, ciphertext,
 * nonce, tag (AES-GCM by CryptoHelper), then the HMAC, one byte of it changed when [tamper].
 */
fun cacheEnvelope(key: ByteArray, json: String, counter: Int, tamper: Boolean = false): String {
    val (ciphertext, nonce, tag) = CryptoHelper.encryptAES256GCM(
        json.toByteArray(), CryptoHelper.deriveHKDF(key, "autofill-cache-v1-aes256gcm"))
    val body = java.nio.ByteBuffer.allocate(9).put(1).putInt(counter).putInt(ciphertext.size).array() +
        ciphertext + nonce + tag
    val hmac = CryptoHelper.computeHMAC(body, CryptoHelper.deriveHKDF(key, "cache-hmac-v1"))
    if (tamper) hmac[0] = (hmac[0] + 1).toByte()
    return Base64.getEncoder().encodeToString(body + hmac)
}
