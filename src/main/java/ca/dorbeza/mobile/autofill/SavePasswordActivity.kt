/*
 * Reads the submitted login through readSubmitted, and closes at once when none is available. A
 * background task then checks the gate, reads the cache once, runs SaveFlow.decide and wipes the
 * cache, and the results are applied on the main thread. render chooses the sheet's content from
 * decision.offer. Each confirming button goes through write, which queues the record with
 * writeQueued and then calls finishSaved. readSubmitted, finishSaved and dismissLabel are open, so
 * a subclass can change where the login comes from, how the sheet ends and the dismiss label while
 * keeping this flow.
 */
package ca.dorbeza.mobile.autofill

import android.os.Bundle
import android.widget.Toast
import ca.dorbeza.mobile.R

/**
 * The save sheet: a login submitted in another app or site (handed over by WiggAutofillService
 * through [SaveHandoff]) is shown, checked against the gate and [SaveFlow.decide], and written to
 * the pending queue as a new login, a changed username or a password update. Nothing is written
 * until the user confirms.
 */
open class SavePasswordActivity : AutofillSheetActivity() {
    /** The submitted login, or null when none could be read (the sheet then closes at once). */
    protected var submitted: SaveFlow.Submitted? = null
        /**
         * Only onCreate assigns it; subclasses can read it but not replace it.
         */
        private set

    /**
     * Null until the background task ends, and stays null when the gate was not Ready.
     */
    private var decided: SaveFlow.Decided? = null
    private var marker: AntiPhishingMarker? = null
    /**
     * The entryId of the login to update; renderCandidates resets it to the first candidate when
     * it matches none of them.
     */
    private var updateTarget: String? = null

    protected open fun readSubmitted(): SaveFlow.Submitted? =
        SaveHandoff.take(intent.getStringExtra(EXTRA_TOKEN))

    /**
     * Reports RESULT_OK after a toast; it runs as writeQueued's callback once the record is
     * written.
     */
    protected open fun finishSaved() {
        Toast.makeText(this, R.string.autofill_save_success, Toast.LENGTH_LONG).show()
        setResult(RESULT_OK)
        finish()
    }

    protected open fun dismissLabel(): String = getString(R.string.autofill_save_cancel)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val login = readSubmitted()
        submitted = login
        // No login means no background work and no sheet.
        if (login == null) {
            finishDismissed()
            return
        }
        // Prefilled from the submitted form; the user may edit it before confirming.
        username = login.username
        // The service already tried to write this login and failed.
        if (intent.getBooleanExtra(EXTRA_START_FAILED, false)) announce(getString(R.string.autofill_save_failed))
        busy = true
        redraw()
        background.execute {
            val gate = gate()
            // One cache read serves the decision and the sheet; no readable cache means no logins.
            val data = if (gate is Gate.Ready) SheetData.read(this) else null
            // Runs only for a Ready gate and uses that gate's identity; with no readable cache it
            // is given an empty login list.
            val decision = (gate as? Gate.Ready)?.let { SaveFlow.decide(this, login, it.identity, data?.logins.orEmpty()) }
            data?.wipe()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A key that went missing between the gate and the decision is a lock.
                sheetGate = if (gate is Gate.Ready && decision == null) Gate.Locked else gate
                decided = decision
                marker = data?.marker
                identities = data?.identities.orEmpty()
                // The submitted username comes first, then cached usernames for the host, with
                // blanks and repeats dropped; "ana" plus ["ana", "bo"] gives ["ana", "bo"].
                quickPicks = (listOf(login.username) + data?.usernames(login.host).orEmpty())
                    .filter { it.isNotBlank() }.distinct()
                busy = false
                // Offer.Nothing closes the sheet without drawing it.
                if (decision?.offer == SaveDecision.Offer.Nothing) finishDismissed() else redraw()
            }
        }
    }

    override fun onDismissRequested() = finishDismissed()

    override fun render() {
        val login = submitted ?: return
        bindMarker(marker)
        // A login with no host is named after the submitting app.
        val site = login.host ?: appLabel(login.appPackage)
        text(R.id.sheet_title, getString(R.string.autofill_save_title))
        val gate = sheetGate
        if (renderBlocking(gate, dismissLabel()) { finishDismissed() }) {
            for (id in listOf(R.id.sheet_password_group, R.id.sheet_username_group, R.id.sheet_identity_group, R.id.sheet_chooser)) shown(id, false)
            return
        }
        // Still loading, or no decision was made; the sheet keeps its current content.
        val decision = decided ?: return
        // These views are reset on every render, so rows left by an earlier offer do not stay
        // visible.
        shown(R.id.sheet_chooser, false)
        shown(R.id.sheet_identity_group, false)
        text(R.id.sheet_note, null)
        button(R.id.sheet_secondary, null)
        button(R.id.sheet_dismiss, dismissLabel()) { finishDismissed() }
        renderPassword(login.password)
        when (val offer = decision.offer) {
            // Nothing is listed here as well, although onCreate closes the sheet before rendering
            // that offer.
            SaveDecision.Offer.Nothing, SaveDecision.Offer.AlreadyInVault -> done(R.string.autofill_already_in_vault)
            is SaveDecision.Offer.AlreadyKept -> if (offer.addUsername == null) {
                done(R.string.autofill_already_kept)
            } else {
                replaceKept(offer.record, site)
            }
            is SaveDecision.Offer.ReplaceKeptUsername -> replaceKept(offer.record, site)
            is SaveDecision.Offer.Update -> {
                text(R.id.sheet_title, getString(R.string.autofill_update_title))
                text(R.id.sheet_detail, getString(R.string.autofill_update_detail, site))
                renderCandidates(offer.candidates)
                renderUsername(getString(R.string.autofill_username_label))
                button(R.id.sheet_primary, getString(R.string.autofill_update_button)) {
                    // Falls back to the first candidate when updateTarget matches none of them.
                    val target = offer.candidates.firstOrNull { it.entryId == updateTarget } ?: offer.candidates.first()
                    // The update carries the entry, its stored password, the submitted password
                    // and the trimmed username.
                    write { store, key, identity ->
                        PendingAutofillWrites.appendUpdate(store, identity, key, PendingAutofillWrites.UpdateFields(
                            target.entryId, target.password, login.password, username.trim()), System.currentTimeMillis())
                    }
                }
                // Ignores the candidates and queues the login as a new typed entry.
                button(R.id.sheet_secondary, getString(R.string.autofill_save_as_new)) { create(login, site) }
            }
            is SaveDecision.Offer.Save -> {
                text(R.id.sheet_detail, getString(R.string.autofill_save_for, site))
                // The warning is shown only when SaveFlow could not verify the site.
                text(R.id.sheet_note, if (offer.verifiedSite) null else getString(R.string.autofill_no_verified_site))
                renderUsername(getString(R.string.autofill_username_label))
                renderIdentity()
                button(R.id.sheet_primary, getString(R.string.autofill_save_button)) { create(login, site) }
            }
        }
    }

    /** Nothing to write: the reason, and OK to close. */
    private fun done(detail: Int) {
        text(R.id.sheet_detail, getString(detail))
        shown(R.id.sheet_username_group, false)
        button(R.id.sheet_primary, getString(R.string.autofill_ok)) { finishDismissed() }
        button(R.id.sheet_dismiss, null)
    }

    private fun replaceKept(record: SaveDecision.Kept, site: String) {
        text(R.id.sheet_title, getString(R.string.autofill_replace_username_title))
        text(R.id.sheet_detail, getString(R.string.autofill_replace_username_detail, site))
        renderUsername(getString(R.string.autofill_username_label))
        button(R.id.sheet_primary, getString(R.string.autofill_update_button)) {
            // The kept record is looked up by id in the current decision when the button is
            // clicked; if it is not found, nothing is written and the sheet stays open.
            val kept = decided?.kept?.firstOrNull { it.header.recordId == record.recordId } ?: return@button
            val name = username.trim()
            // The identity is not used; a null from replaceUsername becomes a null outcome for
            // writeQueued.
            write { store, key, _ ->
                PendingAutofillWrites.replaceUsername(store, key, kept, name)
                    ?.let { PendingAutofillWrites.Outcome.Written(it) }
            }
        }
    }

    private fun create(login: SaveFlow.Submitted, site: String) {
        // A typed login has no generator kind; its url is empty when the login has no host.
        val fields = PendingAutofillWrites.CreateFields(
            label = site,
            url = login.host?.let { "https://$it" } ?: "",
            username = username.trim(),
            password = login.password,
            source = PendingAutofillWrites.Source.TYPED,
            kind = null,
            identityId = getChosenIdentityId(),
        )
        write { store, key, identity ->
            PendingAutofillWrites.appendCreate(store, identity, key, fields, System.currentTimeMillis())
        }
    }

    /**
     * Every write from this sheet ends in finishSaved once writeQueued reports success.
     */
    private fun write(
        action: (PendingWriteStore, ByteArray, PendingIdentityStore.Identity?) -> PendingAutofillWrites.Outcome?,
    ) = writeQueued(action) { finishSaved() }

    /** A choice among the logins to update, shown when there is more than one. */
    private fun renderCandidates(candidates: List<SaveDecision.Saved>) {
        // Runs before the size check, so a single candidate still becomes the update target.
        if (candidates.none { it.entryId == updateTarget }) updateTarget = candidates.firstOrNull()?.entryId
        shown(R.id.sheet_chooser, candidates.size > 1)
        // With fewer than two candidates the chooser stays hidden.
        if (candidates.size < 2) return
        val labels = candidates.map {
            // Empty parts are left out: label "Mail" with username "ana" gives "Mail — ana", and
            // with no username just "Mail".
            listOf(it.label, it.username).filter { t -> t.isNotEmpty() }.joinToString(" \u2014 ")
        }
        // The chooser starts on the current target's index, and a selection stores that
        // candidate's entryId.
        renderChoiceGroup(findViewById(R.id.sheet_chooser), candidates, labels,
            candidates.indexOfFirst { it.entryId == updateTarget }) { updateTarget = candidates[it].entryId }
    }

    companion object {
        /**
         * The handoff token that readSubmitted gives to SaveHandoff.take.
         */
        const val EXTRA_TOKEN = "ca.dorbeza.mobile.autofill.save.TOKEN"
        /**
         * When true, onCreate announces the save-failed message before the sheet loads.
         */
        const val EXTRA_START_FAILED = "ca.dorbeza.mobile.autofill.save.START_FAILED"
    }
}
