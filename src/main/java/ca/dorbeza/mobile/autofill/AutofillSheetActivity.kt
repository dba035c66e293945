package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.service.autofill.Dataset
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import ca.dorbeza.mobile.R
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Shared base for the autofill sheets: window setup, touch filtering, the
// status line, the buttons, the username row with its quick picks, the
// identity picker and the gate checks. Subclasses supply render() and
// onDismissRequested().

abstract class AutofillSheetActivity : Activity() {

    protected sealed class Gate {
        data class Ready(val identity: PendingIdentityStore.Identity) : Gate()
        object Locked : Gate()
        object Modified : Gate()
        object QueueFull : Gate()
        object SignedOut : Gate()
    }

    /**
     * A single thread runs background tasks one at a time, in submission order.
     */
    protected val background: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The setter touches views, so busy must only be set on the main thread.
     */
    protected var busy: Boolean = false
        set(value) { field = value; applyBusy() }

    protected val queue: PendingWriteStore by lazy {
        PendingWriteStore.forNoBackupDir(noBackupFilesDir)
    }

    // The gate the sheet opened behind; null until its checks have run.
    protected var sheetGate: Gate? = null

    protected open fun finishDismissed() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Hands the dataset to the autofill framework; one with nothing to fill closes dismissed. A
     * [keptRecordId] goes back as client state, so that the save request finds the queued record.
     */
    protected fun finishWithDataset(builder: Dataset.Builder, keptRecordId: String? = null) {
        // Nothing to fill (no field has a value): the build throws.
        val dataset = runCatching { builder.build() }.getOrNull() ?: return finishDismissed()
        val result = Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
        keptRecordId?.let {
            result.putExtra(AutofillManager.EXTRA_CLIENT_STATE, Bundle().apply { putString("wigg_kept_record_id", it) })
        }
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * Runs one write off the main thread with a fresh master key (zeroed after) and the identity
     * still bound to the user the sheet started with; then [onWritten], or shows why not.
     */
    internal fun writeQueued(
        action: (PendingWriteStore, ByteArray, PendingIdentityStore.Identity?) -> PendingAutofillWrites.Outcome?,
        onWritten: (recordId: String) -> Unit,
    ) {
        val started = (sheetGate as? Gate.Ready)?.identity ?: return
        busy = true
        background.execute {
            val key = SecureMasterKeyStore.read(this)
            val outcome = key?.let {
                try {
                    val identity = PendingAutofillWrites.stillBound(
                        started, PendingIdentityStore(noBackupFilesDir).readIdentity())
                    action(queue, it, identity)
                } finally {
                    CryptoHelper.zeroMemory(it)
                }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                busy = false
                when {
                    key == null -> sheetGate = Gate.Locked
                    outcome is PendingAutofillWrites.Outcome.Written -> return@runOnUiThread onWritten(outcome.recordId)
                    outcome == PendingAutofillWrites.Outcome.QueueFull -> sheetGate = Gate.QueueFull
                    outcome == PendingAutofillWrites.Outcome.NotBound -> sheetGate = Gate.SignedOut
                    else -> announce(getString(R.string.autofill_save_failed))
                }
                redraw()
            }
        }
    }

    // Fill these before calling redraw(); the identity picker only shows for
    // two or more identities.
    protected var username: String = ""
    protected var quickPicks: List<String> = emptyList()
    protected var identities: List<CacheIdentity> = emptyList()
    protected var identityId: String? = null

    // Draws the subclass's content. It runs again on every redraw(), also after
    // configuration changes, so it must be idempotent.
    protected abstract fun render()

    // Called for back, the dismiss button and outside taps, only while not busy.
    protected abstract fun onDismissRequested()

    private var announceCount = 0
    private var markerChimed = false
    private var statusScheduled = false
    private var statusWanted: CharSequence? = null
    private var outsideDown: MotionEvent? = null

    override fun attachBaseContext(newBase: Context) {
        // Apply the in-app language, if one is stored.
        val language = PendingIdentityStore(newBase.noBackupFilesDir).language()
        if (language == null) {
            super.attachBaseContext(newBase)
            return
        }
        // A copy, so the base context's configuration is left unchanged.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the sheet out of screenshots, screen recordings and non-secure
        // displays.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Outside taps are handled in onTouchEvent instead.
        setFinishOnTouchOutside(false)
        // From API 33 back goes through this callback; onBackPressed covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                if (!busy) onDismissRequested()
            }
        }
        inflate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The new layout loses all view state and tags, so redraw() rebuilds the content and
        // reapplies busy.
        inflate()
        redraw()
    }

    override fun onBackPressed() {
        if (!busy) onDismissRequested()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts the running task and drops queued ones.
        background.shutdownNow()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val blocked = findViewById<View>(R.id.sheet_blocked)
        // Touches through another window are refused; on Android 10 and 11 a
        // partially covered touch on the primary button is refused as well.
        val obscured = ev.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0
        // Covers API 29 and 30 only.
        val partiallyOverPrimary =
            Build.VERSION.SDK_INT in Build.VERSION_CODES.Q until Build.VERSION_CODES.S &&
                ev.flags and MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED != 0 &&
                isOver(findViewById(R.id.sheet_primary), ev)
        if (!obscured && !partiallyOverPrimary) {
            // The overlay stays up from a refused ACTION_DOWN until the next unobscured
            // ACTION_DOWN.
            if (ev.action == MotionEvent.ACTION_DOWN) blocked?.visibility = View.GONE
            return super.dispatchTouchEvent(ev)
        }
        if (ev.action == MotionEvent.ACTION_DOWN) blocked?.visibility = View.VISIBLE
        // Refused events are consumed, so no view in the sheet sees any part of the gesture.
        return true
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val decor = window.decorView
        val slop = ViewConfiguration.get(this).scaledWindowTouchSlop
        // Window touch slop widens the sheet bounds, so a tap just past the edge does not count as
        // outside.
        val outside = ev.x < -slop || ev.y < -slop ||
            ev.x > decor.width + slop || ev.y > decor.height + slop
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> if (outside) {
                outsideDown?.recycle()
                // The stored event is a copy that must be recycled, which the up, cancel and the
                // next outside down do.
                outsideDown = MotionEvent.obtain(ev)
                return true
            }
            // Dismiss needs both the down and the up outside the sheet; an up without a stored
            // outside down goes to super.
            MotionEvent.ACTION_UP -> outsideDown?.let { down ->
                down.recycle()
                outsideDown = null
                if (outside && !busy) onDismissRequested()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                outsideDown?.recycle()
                outsideDown = null
            }
            MotionEvent.ACTION_OUTSIDE -> return true
        }
        return super.onTouchEvent(ev)
    }

    // Sets the text only when it changed; the view is hidden for null or
    // empty text.
    protected fun text(id: Int, value: CharSequence?) {
        val view = findViewById<TextView>(id)
        if (view.text.toString() != (value ?: "").toString()) view.text = value ?: ""
        view.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The first non-empty sheet title also becomes the activity title.
        if (id == R.id.sheet_title && !value.isNullOrEmpty() && title.isNullOrEmpty()) title = value
    }

    protected fun shown(id: Int, value: Boolean) {
        findViewById<View>(id).visibility = if (value) View.VISIBLE else View.GONE
    }

    // Checks, in order, device integrity, sign-in, the stored master key and
    // the size of the pending queue.
    protected fun gate(): Gate {
        if (DeviceIntegrityCheck.isCompromised()) return Gate.Modified
        val identity = PendingIdentityStore(noBackupFilesDir).readIdentity()
            ?: return Gate.SignedOut
        val key = SecureMasterKeyStore.read(this) ?: return Gate.Locked
        // Only the presence of a master key matters here, so the bytes are wiped as soon as the
        // read succeeds.
        CryptoHelper.zeroMemory(key)
        // A failure while counting the queue counts as not full, so a broken queue file shows the
        // save path instead of QueueFull.
        val full = try {
            // The limit is 100 confirmed entries for this user tag; 99 still passes.
            queue.confirmedCount(identity.userTag) >= PendingWriteStore.CONFIRMED_CAP
        } catch (_: Throwable) { false }
        return if (full) Gate.QueueFull else Gate.Ready(identity)
    }

    // The enabled flag is kept in the tag so that applyBusy() can restore it.
    protected fun button(
        id: Int,
        label: CharSequence?,
        enabled: Boolean = true,
        onClick: () -> Unit = {}
    ) {
        val view = findViewById<Button>(id)
        view.text = label ?: ""
        view.visibility = if (label == null) View.GONE else View.VISIBLE
        view.isEnabled = enabled
        // A tag of false marks a button disabled by its caller; buttons never passed through here
        // have a null tag and follow busy alone.
        view.tag = enabled
        // Clicks can already be queued when busy turns on, so the listener checks busy again.
        view.setOnClickListener { if (!busy) onClick() }
    }

    protected fun bindMarker(marker: AntiPhishingMarker?) {
        AntiPhishingHeaderBinder.bind(
            this,
            findViewById(R.id.sheet_root),
            marker,
            !markerChimed
        )
        // Only the first non-null marker chimes; earlier null markers do not use up the chime.
        if (marker != null) markerChimed = true
    }

    protected fun announce(message: CharSequence) {
        // Every other message gets a zero-width space, so repeating a message
        // still changes the text.
        status(if (++announceCount % 2 == 0) "$message\u200B" else message)
    }

    protected fun status(message: CharSequence) {
        statusWanted = message
        // Calls made before the posted runnable runs only replace statusWanted, so several
        // messages in a row collapse into the last one.
        if (statusScheduled) return
        statusScheduled = true
        findViewById<View>(R.id.sheet_status_region).post {
            statusScheduled = false
            text(R.id.sheet_status, statusWanted)
        }
    }

    // Moves accessibility focus to the explanation text.
    protected fun focusExplanation() {
        val view = findViewById<View>(R.id.sheet_detail)
        // Posted so focus moves after the new text has been laid out.
        view.post {
            view.performAccessibilityAction(
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
            )
        }
    }

    protected fun redraw() {
        render()
        applyBusy()
    }

    // Falls back to the package name when the label cannot be read.
    protected fun appLabel(pkg: String): String =
        if (pkg.isEmpty()) ""
        else try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0))
                .toString()
        } catch (_: Throwable) { pkg }

    // Keeps the start and the end of a long value around an ellipsis.
    protected fun middleTruncated(value: String, max: Int = 32): String {
        // The result is exactly max characters for longer values, e.g. 40 characters with max 32
        // give 15 + ellipsis + 16. max must be at least 1, because takeLast throws for a negative
        // count.
        if (value.length <= max) return value
        val keep = max - 1
        val head = keep / 2
        return value.take(head) + "\u2026" + value.takeLast(keep - head)
    }

    // While busy the progress is shown and the buttons and input controls are
    // disabled.
    private fun applyBusy() {
        findViewById<ProgressBar>(R.id.sheet_progress).visibility =
            if (busy) View.VISIBLE else View.GONE
        for (id in listOf(R.id.sheet_primary, R.id.sheet_secondary, R.id.sheet_dismiss)) {
            val view = findViewById<Button>(id)
            view.isEnabled = !busy && view.tag != false
        }
        for (id in BUSY_LOCKED) {
            setEnabledDeep(findViewById(id), !busy)
        }
    }

    /** Shows [value] in the EditText [id] and hands each edit to [onChange]. */
    protected fun bindField(id: Int, value: String, onChange: (String) -> Unit) {
        val field = findViewById<EditText>(id)
        // setText only runs on a real change, since it would move the cursor and fire the watcher
        // again.
        if (field.text.toString() != value) field.setText(value)
        // The tag makes sure the watcher is attached only once per EditText.
        if (field.tag == null) {
            field.tag = true
            field.addTextChangedListener(SimpleWatcher(onChange))
        }
    }

    private var showPassword = false

    /** The password row, masked until its toggle shows it; hidden when there is no [password]. */
    protected fun renderPassword(password: String?) {
        shown(R.id.sheet_password_group, password != null)
        if (password == null) return
        text(R.id.sheet_password, if (showPassword) password else "\u2022".repeat(password.length))
        button(R.id.sheet_password_toggle,
            getString(if (showPassword) R.string.autofill_hide_password else R.string.autofill_show_password)) {
            showPassword = !showPassword
            redraw()
        }
    }

    protected fun renderUsername(label: CharSequence) {
        shown(R.id.sheet_username_group, true)
        text(R.id.sheet_username_label, label)
        bindField(R.id.sheet_username, username) { username = it }
        val row = findViewById<LinearLayout>(R.id.sheet_quick_picks)
        // List equality is compared, so an equal list keeps the existing chips.
        if (row.tag != quickPicks) {
            row.removeAllViews()
            row.tag = quickPicks
            for (pick in quickPicks) {
                val chip = layoutInflater.inflate(
                    R.layout.wigg_sheet_quick_pick, row, false
                ) as Button
                // The visible label is shortened; the content description keeps the full username.
                chip.text = getString(R.string.autofill_use_username, middleTruncated(pick))
                chip.contentDescription =
                    getString(R.string.autofill_use_username, pick)
                chip.setOnClickListener {
                    if (busy) return@setOnClickListener
                    username = pick
                    redraw()
                    findViewById<View>(R.id.sheet_username)
                        .performAccessibilityAction(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null
                        )
                }
                row.addView(chip)
            }
        }
        // Chip indexes match quickPicks because the row is built from the same list in the same
        // order.
        var childIndex = 0
        for (pick in quickPicks) {
            row.getChildAt(childIndex)?.visibility =
                if (pick.equals(username, ignoreCase = true)) View.GONE else View.VISIBLE
            childIndex++
        }
    }

    protected val isDeviceSecure: Boolean
        get() = getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    private var authCallback: ((Boolean) -> Unit)? = null

    protected fun requestDeviceCredential(onResult: (Boolean) -> Unit): Boolean {
        val keyguard = getSystemService(KeyguardManager::class.java) ?: return false
        if (!keyguard.isDeviceSecure) return false
        val intent = keyguard.createConfirmDeviceCredentialIntent(
            getString(R.string.autofill_auth_title),
            getString(R.string.autofill_auth_desc_vault)
        ) ?: return false
        // One pending callback at a time; a second request replaces the first. It is not called
        // when this function returns false.
        authCallback = onResult
        startActivityForResult(intent, REQ_DEVICE_CREDENTIAL)
        return true
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_DEVICE_CREDENTIAL) {
            authCallback?.let {
                // Cleared before the call, so the callback may start a new request.
                authCallback = null
                it(resultCode == RESULT_OK)
                return
            }
        }
    }

    protected fun openDorbeza() {
        // Without a launch intent nothing is opened; start failures are ignored.
        val main = packageManager.getLaunchIntentForPackage(packageName) ?: return
        main.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        runCatching { startActivity(main) }
    }

    // Shows the explanation for every gate but Ready and returns true; returns
    // false for Ready. A null gate (still being read) gets only the dismiss button.
    protected fun renderBlocking(
        gate: Gate?,
        dismissLabel: CharSequence,
        onDismiss: () -> Unit
    ): Boolean {
        val detail: String
        val primaryLabel: String
        val primaryAction: () -> Unit
        when (gate) {
            is Gate.Ready -> return false
            null -> {
                button(R.id.sheet_dismiss, dismissLabel, onClick = onDismiss)
                return true
            }

            Gate.Modified -> {
                detail = getString(R.string.autofill_state_modified)
                primaryLabel = getString(R.string.autofill_ok)
                primaryAction = onDismiss
            }
            Gate.Locked -> {
                detail = getString(R.string.autofill_save_no_master_key)
                primaryLabel = getString(R.string.autofill_open_dorbeza)
                primaryAction = { openDorbeza(); onDismiss() }
            }
            Gate.SignedOut -> {
                detail = getString(R.string.autofill_save_signin_required)
                primaryLabel = getString(R.string.autofill_open_dorbeza)
                primaryAction = { openDorbeza(); onDismiss() }
            }
            Gate.QueueFull -> {
                detail = getString(R.string.autofill_queue_full_body)
                primaryLabel = getString(R.string.autofill_open_dorbeza)
                primaryAction = { openDorbeza(); onDismiss() }
            }
        }
        // Only QueueFull replaces the title; other gates keep the subclass title.
        if (gate is Gate.QueueFull)
            text(R.id.sheet_title, getString(R.string.autofill_queue_full_title))
        text(R.id.sheet_detail, detail)
        text(R.id.sheet_note, null)
        button(R.id.sheet_secondary, null)
        // Modified offers no dismiss button; its OK button runs onDismiss.
        if (gate === Gate.Modified) {
            button(R.id.sheet_primary, primaryLabel, onClick = primaryAction)
            button(R.id.sheet_dismiss, null)
        } else {
            button(R.id.sheet_primary, primaryLabel, onClick = primaryAction)
            button(R.id.sheet_dismiss, dismissLabel, onClick = onDismiss)
        }
        return true
    }

    private fun setEnabledDeep(view: View?, enabled: Boolean) {
        if (view == null) return
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setEnabledDeep(view.getChildAt(i), enabled)
        }
    }

    // Shown only for two or more identities; a missing or stale selection
    // falls back to the first identity.
    protected fun renderIdentity() {
        if (identities.size < 2) {
            shown(R.id.sheet_identity_group, false)
            return
        }
        shown(R.id.sheet_identity_group, true)
        val stale = identityId == null || identities.none { it.id == identityId }
        // A missing or removed selection becomes the first identity.
        if (stale) identityId = identities.first().id
        val identityIndex = identities.indexOfFirst { it.id == identityId }
        val labels = identities.mapIndexed { i, identity ->
            identity.label.ifEmpty { getString(R.string.autofill_identity_unnamed, i + 1) }
        }
        renderChoiceGroup(findViewById(R.id.sheet_identity), identities, labels, identityIndex, IDENTITY_ID_BASE) {
            identityId = identities[it].id
        }
    }

    /**
     * Shows [labels] as the radio buttons of [group], rebuilt only when [key] changed, with the
     * [checked] one checked; a person's pick reaches [onPick] as its index. The listener is
     * detached while the checks are set, so those programmatic checks report nothing.
     */
    protected fun renderChoiceGroup(
        group: RadioGroup, key: Any, labels: List<String>, checked: Int, idBase: Int = CHOICE_ID_BASE,
        onPick: (Int) -> Unit,
    ) {
        group.setOnCheckedChangeListener(null)
        if (group.tag != key) {
            group.removeAllViews()
            group.tag = key
            for ((i, label) in labels.withIndex()) {
                val radio = layoutInflater.inflate(R.layout.wigg_sheet_choice, group, false) as RadioButton
                // The checked listener maps back by subtracting the base; a cleared check (-1)
                // gives a negative index and no pick.
                radio.id = idBase + i
                radio.text = label
                group.addView(radio)
            }
        }
        for (i in labels.indices) (group.getChildAt(i) as? RadioButton)?.isChecked = i == checked
        group.setOnCheckedChangeListener { _, id -> if (id - idBase in labels.indices) onPick(id - idBase) }
    }

    /**
     * Null when fewer than two identities exist, since no choice was shown.
     */
    protected fun getChosenIdentityId(): String? =
        if (identities.size > 1) identityId ?: identities.firstOrNull()?.id else null

    private fun inflate() {
        setContentView(R.layout.activity_autofill_sheet)
        window.setBackgroundDrawableResource(R.drawable.wigg_sheet_background)
        val screen = resources.displayMetrics
        // The sheet is at most 600dp wide.
        val width = minOf(screen.widthPixels, (600 * screen.density).toInt())
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        findViewById<Button>(R.id.sheet_dismiss).setOnClickListener {
            if (!busy) onDismissRequested()
        }
        // A runnable posted on the replaced layout may never run, so the flag is cleared here, or
        // status() would stop scheduling updates.
        statusScheduled = false
    }

    private fun isOver(view: View?, event: MotionEvent): Boolean {
        if (view == null || view.visibility != View.VISIBLE) return false
        val bounds = Rect()
        if (!view.getGlobalVisibleRect(bounds)) return false
        return bounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    private companion object {
        const val REQ_DEVICE_CREDENTIAL = 7101

        // Identity radio buttons get the id IDENTITY_ID_BASE + index.
        const val IDENTITY_ID_BASE = 1000
        // Radio buttons of a sheet's own choice (logins to fill or to update) get CHOICE_ID_BASE + index.
        const val CHOICE_ID_BASE = 2000

        // Controls disabled while busy.
        val BUSY_LOCKED = listOf(
            R.id.sheet_password_toggle, R.id.sheet_type_group, R.id.sheet_regenerate,
            R.id.sheet_username, R.id.sheet_quick_picks, R.id.sheet_chooser,
            R.id.sheet_identity
        )
    }
}
