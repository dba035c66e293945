package ca.dorbeza.mobile.autofill

import android.os.Bundle
import android.view.autofill.AutofillId
import ca.dorbeza.mobile.R

/**
 * The sheet behind the guarded picker rows (sign-in, unlock, search and suggestion rows). After
 * the gate, and the device credential when autofill requires it, it lists the vault's logins,
 * those matching the requesting app first; the chosen one goes back to the autofill framework as
 * a Dataset filling username and password.
 */
class AutofillPickerActivity : AutofillSheetActivity() {
    private var requestingPackage = ""
    private var usernameId: AutofillId? = null
    private var passwordId: AutofillId? = null
    private var data: SheetData? = null
    private var logins: List<CacheEntry> = emptyList()
    private var chosen: String? = null
    private var query = ""

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestingPackage = intent.getStringExtra(EXTRA_REQUESTING_PACKAGE).orEmpty()
        usernameId = intent.getParcelableExtra(EXTRA_USERNAME_ID)
        passwordId = intent.getParcelableExtra(EXTRA_PASSWORD_ID)
        // A suggestion row names its entry; the other rows pass "".
        chosen = intent.getStringExtra(EXTRA_ENTRY_ID)?.takeIf { it.isNotEmpty() }
        busy = true
        redraw()
        background.execute {
            val gate = gate()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                busy = false
                if (gate !is Gate.Ready) {
                    sheetGate = gate
                    redraw()
                } else if (!AutofillConfig.isRequireAuth(this)) {
                    load(gate)
                } else if (!requestDeviceCredential { ok -> if (ok) load(gate) else finishDismissed() }) {
                    // Autofill requires the device credential and none can be asked for.
                    finishDismissed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        data?.wipe()
    }

    override fun onDismissRequested() = finishDismissed()

    private fun load(gate: Gate.Ready) {
        busy = true
        background.execute {
            val read = SheetData.read(this)
            val ordered = read?.let { order(it) }
            runOnUiThread {
                if (isFinishing || isDestroyed) {
                    read?.wipe()
                    return@runOnUiThread
                }
                busy = false
                data = read
                logins = ordered.orEmpty()
                // No readable cache (stale, refused): the app must be opened, as when locked.
                sheetGate = if (read == null) Gate.Locked else gate
                redraw()
            }
        }
    }

    /** The app's matched logins first, then by heuristic score, then by label. */
    private fun order(data: SheetData): List<CacheEntry> {
        val pkg = requestingPackage
        if (pkg.isEmpty() || PrivilegedBrowsers.isBrowser(pkg)) return data.logins.sortedBy { it.label.lowercase() }
        val associations = (data.associations + ExpoAutofillProviderModule.readUserAssociations(this)).distinct()
        val matched = AppDomainMatcher.findMatchingEntries(this, pkg, data.logins, associations).map { it.id }.toSet()
        return data.logins.sortedWith(compareByDescending<CacheEntry> { it.id in matched }
            .thenByDescending { HeuristicMatcher.score(pkg, it) }
            .thenBy { it.label.lowercase() })
    }

    override fun render() {
        bindMarker(data?.marker)
        text(R.id.sheet_title, getString(R.string.autofill_picker_title))
        val gate = sheetGate
        if (renderBlocking(gate, getString(R.string.autofill_cancel)) { finishDismissed() }) {
            shown(R.id.sheet_search, false)
            shown(R.id.sheet_chooser, false)
            return
        }
        val label = appLabel(requestingPackage)
        val shownLogins = logins.filter { entry ->
            query.isBlank() || listOf(entry.label, entry.url, entry.username).any { it.contains(query.trim(), ignoreCase = true) }
        }
        if (shownLogins.none { it.id == chosen }) chosen = shownLogins.firstOrNull()?.id
        text(R.id.sheet_detail, when {
            shownLogins.isEmpty() -> getString(R.string.autofill_picker_empty)
            label.isNotEmpty() -> getString(R.string.autofill_picker_for, label)
            else -> null
        })
        text(R.id.sheet_note, null)
        shown(R.id.sheet_search, true)
        bindField(R.id.sheet_search, query) { if (it != query) { query = it; redraw() } }
        renderChoices(shownLogins)
        button(R.id.sheet_primary, getString(R.string.autofill_picker_fill), enabled = shownLogins.any { it.id == chosen }) {
            shownLogins.firstOrNull { it.id == chosen }?.let { fill(it) }
        }
        button(R.id.sheet_secondary, null)
        button(R.id.sheet_dismiss, getString(R.string.autofill_cancel)) { finishDismissed() }
    }

    private fun renderChoices(entries: List<CacheEntry>) {
        shown(R.id.sheet_chooser, entries.isNotEmpty())
        val labels = entries.map {
            listOf(it.label, it.username.ifEmpty { it.url }).filter { t -> t.isNotEmpty() }.joinToString(" \u2014 ")
        }
        renderChoiceGroup(findViewById(R.id.sheet_chooser), entries.map { it.id }, labels,
            entries.indexOfFirst { it.id == chosen }) {
            chosen = entries[it].id
            redraw()
        }
    }

    /** Hands the entry's username and password to the framework. */
    private fun fill(entry: CacheEntry) {
        FillResponseBuilder.credentialDataset(entry, usernameId, passwordId, packageName)?.let { finishWithDataset(it) }
    }

    companion object {
        const val EXTRA_REQUESTING_PACKAGE = "ca.dorbeza.mobile.autofill.REQUESTING_PACKAGE"
        const val EXTRA_USERNAME_ID = "ca.dorbeza.mobile.autofill.USERNAME_ID"
        const val EXTRA_PASSWORD_ID = "ca.dorbeza.mobile.autofill.PASSWORD_ID"
        const val EXTRA_ENTRY_ID = "ca.dorbeza.mobile.autofill.ENTRY_ID"
    }
}
