/*
 * Reads the form's field ids, site and rules from the intent, then builds the gate, cached sheet
 * data and a GenerateSession on the background executor, and hands them to the main thread. Views
 * are only touched there. The session is created only when the gate is Ready. Until it exists,
 * render draws the title and nothing below it. The type switch and the regenerate button change
 * the session in place and redraw. The primary button runs save, which queues the record through
 * writeQueued; its callback then calls fill with the new record id to build the Dataset.
 */
package ca.dorbeza.mobile.autofill

import android.content.Context
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RadioGroup
import ca.dorbeza.mobile.R

/**
 * The sheet behind the "generate password" row of a sign-up form: a password from the saved
 * generator preset (passphrase in the in-app language, or characters), shaped by the site's
 * password rules; the user picks the username and identity, the new login is queued as a pending
 * create, and the Dataset filling username and password goes back to the autofill framework.
 * In open-app-only mode (the queue-full row) it only explains and offers to open the app.
 */
class GenerateLoginActivity : AutofillSheetActivity() {
    /**
     * Every listed password field gets the same generated value, for example a password field and
     * its confirm field.
     */
    private var passwordIds: List<AutofillId> = emptyList()
    /**
     * Null when the form has no username field; fill then sets the password fields only.
     */
    private var usernameId: AutofillId? = null
    /**
     * Null when both domain extras are missing or empty; siteName then falls back to the
     * requesting app's label, and the queued url is empty.
     */
    private var host: String? = null
    private var requestingPackage = ""
    /**
     * Kept only when non-empty, so an empty extra means no site rules are passed to
     * GenerateSession.
     */
    private var rules: String? = null
    /**
     * Stays null while loading and whenever the gate is not Ready; render stops after the title in
     * that case.
     */
    private var session: GenerateSession? = null
    private var marker: AntiPhishingMarker? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Open-app-only mode reads no other extras and starts no background work; the QueueFull
        // gate is set directly.
        if (intent.getBooleanExtra(EXTRA_OPEN_APP_ONLY, false)) {
            sheetGate = Gate.QueueFull
            redraw()
            return
        }
        passwordIds = intent.getParcelableArrayListExtra<AutofillId>(EXTRA_PASSWORD_IDS).orEmpty()
        usernameId = intent.getParcelableExtra(EXTRA_USERNAME_ID)
        // The web page's domain, else the app's verified domain.
        host = intent.getStringExtra(EXTRA_WEB_DOMAIN)?.takeIf { it.isNotEmpty() }
            ?: intent.getStringExtra(EXTRA_APP_DOMAIN)?.takeIf { it.isNotEmpty() }
        requestingPackage = intent.getStringExtra(EXTRA_REQUESTING_PACKAGE).orEmpty()
        rules = intent.getStringExtra(EXTRA_PASSWORD_RULES)?.takeIf { it.isNotEmpty() }
        // Set before the background task starts, so the first redraw shows the sheet as busy; it
        // is cleared on the main thread once the results arrive.
        busy = true
        redraw()
        background.execute {
            val gate = gate()
            val data = if (gate is Gate.Ready) SheetData.read(this) else null
            data?.wipe()
            val settings = PendingIdentityStore(noBackupFilesDir)
            val generated = if (gate is Gate.Ready) {
                // Built off the main thread because the first call to resources reads and parses
                // the asset.
                GenerateSession(settings.generatorPreset(), rules, host, resources(this), settings.language())
            } else null
            runOnUiThread {
                // The result can arrive after the user has closed the sheet; it is then dropped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                sheetGate = gate
                session = generated
                marker = data?.marker
                identities = data?.identities.orEmpty()
                quickPicks = data?.usernames(host).orEmpty()
                // A username the user has already typed is kept; otherwise the first quick pick
                // for the host is used, or an empty string when there is none.
                if (username.isEmpty()) username = quickPicks.firstOrNull().orEmpty()
                busy = false
                redraw()
            }
        }
    }

    override fun onDismissRequested() = finishDismissed()

    private fun siteName(): String = host ?: appLabel(requestingPackage)

    override fun render() {
        bindMarker(marker)
        text(R.id.sheet_title, getString(R.string.autofill_generate_password))
        val gate = sheetGate
        // When the gate blocks, the generator controls are hidden and render returns before
        // touching the session.
        if (renderBlocking(gate, getString(R.string.autofill_cancel)) { finishDismissed() }) {
            for (id in listOf(R.id.sheet_password_group, R.id.sheet_type_group, R.id.sheet_regenerate,
                R.id.sheet_username_group, R.id.sheet_identity_group)) shown(id, false)
            return
        }
        val generator = session ?: return
        val result = generator.current
        val site = siteName()
        // The unsatisfiable message takes priority over the site line; an empty site name leaves
        // the detail blank.
        text(R.id.sheet_detail, when {
            result is GenerateSession.Result.Unsatisfiable -> getString(R.string.autofill_generate_unsatisfiable)
            site.isNotEmpty() -> getString(R.string.autofill_generate_for, site)
            else -> null
        })
        // Null for an Unsatisfiable result, so the password row is blank, no notice is shown and
        // the fill button is disabled.
        val ready = result as? GenerateSession.Result.Ready
        renderPassword(ready?.password?.value)
        text(R.id.sheet_note, when (ready?.notice) {
            GenerateSession.Notice.SYMBOLS_LIMITED -> getString(R.string.autofill_notice_symbols_limited)
            GenerateSession.Notice.SITE_RULES -> getString(R.string.autofill_notice_site_rules)
            else -> null
        })
        renderType(generator)
        button(R.id.sheet_regenerate, getString(R.string.autofill_regenerate)) {
            generator.regenerate()
            redraw()
        }
        renderUsername(getString(R.string.autofill_username_label))
        renderIdentity()
        button(R.id.sheet_primary, getString(R.string.autofill_generate_fill), enabled = ready != null) {
            ready?.let { save(it.password) }
        }
        button(R.id.sheet_secondary, null)
        button(R.id.sheet_dismiss, getString(R.string.autofill_cancel)) { finishDismissed() }
    }

    private fun renderType(generator: GenerateSession) {
        shown(R.id.sheet_type_group, true)
        val group = findViewById<RadioGroup>(R.id.sheet_type_group)
        // The listener is detached before check(), so setting the radio group from the session
        // does not call switchMode again during each redraw.
        group.setOnCheckedChangeListener(null)
        group.check(if (generator.mode == PasswordGeneratorPreset.Mode.PASSPHRASE) R.id.sheet_type_passphrase else R.id.sheet_type_character)
        group.setOnCheckedChangeListener { _, checked ->
            val mode = if (checked == R.id.sheet_type_passphrase) PasswordGeneratorPreset.Mode.PASSPHRASE
            else PasswordGeneratorPreset.Mode.CHARACTER
            // Skips reselecting the current mode, which would otherwise replace the shown
            // password.
            if (mode != generator.mode) {
                generator.switchMode(mode)
                redraw()
            }
        }
    }

    /** Queues the new login (source GENERATED) and, once written, fills it. */
    private fun save(password: GeneratedPassword) {
        // Trimmed once, so the queued record and the filled field hold the same username.
        val name = username.trim()
        val site = siteName()
        val fields = PendingAutofillWrites.CreateFields(
            label = site,
            url = host?.let { "https://$it" } ?: "",
            username = name,
            password = password.value,
            source = PendingAutofillWrites.Source.GENERATED,
            kind = if (password.kind == GeneratedPassword.Kind.PASSPHRASE) PendingPasswordKind.PASSPHRASE
            else PendingPasswordKind.CHARACTER,
            identityId = getChosenIdentityId(),
        )
        // The callback receives the new record's id and passes it to fill with the same trimmed
        // name and password that were queued.
        writeQueued({ store, key, identity ->
            PendingAutofillWrites.appendCreate(store, identity, key, fields, System.currentTimeMillis())
        }) { fill(name, password.value, site, it) }
    }

    private fun fill(name: String, password: String, site: String, recordId: String) {
        val presentation = FillResponseBuilder.row(packageName, getString(R.string.autofill_generated_password), site)
        @Suppress("DEPRECATION")
        val builder = Dataset.Builder(presentation)
        // The username is set only when the form has a username field and the name is non-empty.
        usernameId?.takeIf { name.isNotEmpty() }?.let { builder.setValue(it, AutofillValue.forText(name)) }
        // distinct() keeps the same field id from being set twice when the intent lists it more
        // than once.
        passwordIds.distinct().forEach { builder.setValue(it, AutofillValue.forText(password)) }
        finishWithDataset(builder, recordId)
    }

    companion object {
        const val EXTRA_PASSWORD_IDS = "ca.dorbeza.mobile.autofill.gen.PASSWORD_IDS"
        const val EXTRA_USERNAME_ID = "ca.dorbeza.mobile.autofill.gen.USERNAME_ID"
        const val EXTRA_APP_DOMAIN = "ca.dorbeza.mobile.autofill.gen.APP_DOMAIN"
        const val EXTRA_REQUESTING_PACKAGE = "ca.dorbeza.mobile.autofill.gen.REQUESTING_PACKAGE"
        const val EXTRA_WEB_DOMAIN = "ca.dorbeza.mobile.autofill.gen.WEB_DOMAIN"
        const val EXTRA_PASSWORD_RULES = "ca.dorbeza.mobile.autofill.gen.PASSWORD_RULES"
        const val EXTRA_OPEN_APP_ONLY = "ca.dorbeza.mobile.autofill.gen.OPEN_APP_ONLY"

        /** The generator's data file, shipped as an asset, parsed once per process. */
        @Volatile private var loaded: GeneratorResources? = null

        /**
         * Parsed on the first call and stored in loaded; later calls in the same process reuse it.
         */
        private fun resources(context: Context): GeneratorResources = loaded
            ?: GeneratorResources.parse(context.assets.open("wigg_generator.json").bufferedReader().use { it.readText() })
                .also { loaded = it }
    }
}
