package ca.dorbeza.mobile.autofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.autofill.CharSequenceTransformation
import android.service.autofill.CustomDescription
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.service.autofill.SaveInfo
import android.util.Log
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import ca.dorbeza.mobile.R
import java.util.regex.Pattern

/**
 * Stateless builders for fill responses (credential, picker and "generate password"
 * datasets) and the save offer.
 */
object FillResponseBuilder {
    private const val TAG = "WiggAutofill"
    /**
     * Cap on datasets per response, applied both here and in respond(); suggestionDatasets stays
     * at 19 so it fits under it.
     */
    private const val MAX_DATASETS = 20

    internal fun row(packageName: String, title: String, subtitle: String): RemoteViews =
        RemoteViews(packageName, R.layout.wigg_autofill_item).apply {
            setTextViewText(R.id.wigg_autofill_title, title)
            setTextViewText(R.id.wigg_autofill_subtitle, subtitle)
        }

    /**
     * One Dataset per credential entry, capped at [MAX_DATASETS]. Each dataset carries
     * its cache entry id (API 28 Dataset.setId). Each entry fills whichever of
     * username/password it carries; entries that fill neither are skipped.
     */
    fun credentialDatasets(
        entries: List<CacheEntry>,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
        packageName: String,
    ): List<Dataset> =
        entries.take(MAX_DATASETS).mapNotNull { entry ->
            // Any entry whose build throws is skipped instead of failing the whole list.
            credentialDataset(entry, usernameId, passwordId, packageName)?.let { runCatching { it.build() }.getOrNull() }
        }

    /** The dataset builder for one credential entry, or null when it fills neither field. */
    fun credentialDataset(
        entry: CacheEntry,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
        packageName: String,
    ): Dataset.Builder? {
        val presentation = row(packageName, entry.label, entry.username.ifEmpty { entry.url })
        val builder = Dataset.Builder(presentation)
        // Dataset.Builder.setId exists only from API 28, so older devices get datasets without
        // an id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setId(entry.id)
        }
        var filled = false
        if (usernameId != null && entry.username.isNotEmpty()) {
            builder.setValue(usernameId, AutofillValue.forText(entry.username))
            filled = true
        }
        if (passwordId != null && entry.passwordBytes.isNotEmpty()) {
            builder.setValue(
                passwordId,
                AutofillValue.forText(entry.passwordBytes.toString(Charsets.UTF_8)),
            )
            filled = true
        }
        return if (filled) builder else null
    }

    /**
     * The "generate password" dataset, guarded by an authentication IntentSender
     * that launches [GenerateLoginActivity]. The built dataset holds no real value,
     * so only the presentation is visible before the user authenticates.
     */
    fun generateDataset(
        context: Context,
        parsed: ParsedStructure,
        siteName: String?,
        appDomain: String?,
    ): Dataset? {
        val form = parsed.form
        val targetIds = listOfNotNull(form.newPasswordId, form.confirmPasswordId)
        // The generate row only makes sense with a new or confirm password field to receive the
        // generated value.
        if (targetIds.isEmpty()) return null
        val intent = Intent(context, GenerateLoginActivity::class.java).apply {
            putParcelableArrayListExtra(
                "ca.dorbeza.mobile.autofill.gen.PASSWORD_IDS",
                ArrayList<AutofillId>(targetIds),
            )
            putExtra("ca.dorbeza.mobile.autofill.gen.USERNAME_ID", form.usernameId)
            putExtra("ca.dorbeza.mobile.autofill.gen.APP_DOMAIN", appDomain.orEmpty())
            putExtra("ca.dorbeza.mobile.autofill.gen.REQUESTING_PACKAGE", parsed.packageName.orEmpty())
            putExtra("ca.dorbeza.mobile.autofill.gen.WEB_DOMAIN", parsed.webDomain.orEmpty())
            putExtra("ca.dorbeza.mobile.autofill.gen.PASSWORD_RULES", form.passwordRules.orEmpty())
            putExtra("ca.dorbeza.mobile.autofill.gen.OPEN_APP_ONLY", false)
        }
        val title = context.getString(R.string.autofill_generate_password)
        val presentation = row(context.packageName, title, siteName.orEmpty())
        // Hide the subtitle so an empty second line isn't shown when there is no site name.
        if (siteName.isNullOrEmpty()) {
            presentation.setViewVisibility(R.id.wigg_autofill_subtitle, View.GONE)
        }
        siteName?.let {
            presentation.setContentDescription(
                R.id.wigg_autofill_row,
                context.getString(R.string.autofill_generate_row_description, it),
            )
        }
        // The username id is listed first so it is covered along with the password targets, and
        // the authenticated result can fill it too.
        return authenticationDataset(
            context, presentation, listOfNotNull(form.usernameId) + targetIds, intent,
            REQUEST_GENERATE,
        )
    }

    /**
     * A guarded Dataset that opens the picker. The presentation is resident in the
     * response; the credential is only fetched on row tap.
     */
    fun pickerDataset(
        context: Context,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
        requestingPackage: String,
        title: String,
        subtitle: String,
        requestCode: Int,
        entryId: String? = null,
    ): Dataset? {
        val intent = Intent(context, AutofillPickerActivity::class.java).apply {
            putExtra("ca.dorbeza.mobile.autofill.REQUESTING_PACKAGE", requestingPackage)
            putExtra("ca.dorbeza.mobile.autofill.USERNAME_ID", usernameId)
            putExtra("ca.dorbeza.mobile.autofill.PASSWORD_ID", passwordId)
            putExtra("ca.dorbeza.mobile.autofill.ENTRY_ID", entryId.orEmpty())
        }
        val presentation = row(context.packageName, title, subtitle)
        return authenticationDataset(
            context, presentation, listOfNotNull(usernameId, passwordId), intent, requestCode,
        )
    }

    /**
     * Row shown when the queue is full: tapping it launches [GenerateLoginActivity]
     * in open-app-only mode. Guarded like the other locked rows so it only resolves
     * after the user authenticates.
     */
    fun queueFullDataset(context: Context, ids: List<AutofillId>): Dataset? {
        val intent = Intent(context, GenerateLoginActivity::class.java)
            .putExtra("ca.dorbeza.mobile.autofill.gen.OPEN_APP_ONLY", true)
        val title = context.getString(R.string.autofill_queue_full_row_title)
        val subtitle = context.getString(R.string.autofill_queue_full_row_subtitle)
        val presentation = row(context.packageName, title, subtitle)
        presentation.setContentDescription(R.id.wigg_autofill_row, "$title. $subtitle")
        return authenticationDataset(context, presentation, ids, intent, REQUEST_QUEUE_FULL)
    }

    /** A Dataset over [ids] whose values are only released after [intent]'s activity authenticates. */
    private fun authenticationDataset(
        context: Context,
        presentation: RemoteViews,
        ids: List<AutofillId>,
        intent: Intent,
        requestCode: Int,
    ): Dataset? {
        // A dataset needs at least one id to build, so a row with no target fields is not offered.
        if (ids.isEmpty()) return null
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same request code, so the
        // new one carries the current extras. It must be mutable on S+ because the autofill
        // framework adds its own extras when it fires the authentication intent.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        val pending = PendingIntent.getActivity(context, requestCode, intent, flags)
        val builder = Dataset.Builder(presentation)
        // A null value marks the field as covered by this dataset while holding no data until
        // authentication returns. distinct() keeps each id to one entry.
        ids.distinct().forEach { builder.setValue(it, null) }
        builder.setAuthentication(pending.intentSender)
        return runCatching { builder.build() }
            .onFailure { Log.w(TAG, "authenticationDataset: build failed: ${it.message}") }
            .getOrNull()
    }

    /** The site line shown on the save description and whether that site is verified. */
    data class SaveSiteLine(val site: String, val verified: Boolean)

    /**
     * Build the Save offer for [parsed]'s recognized form, or null if there is
     * no password field (Save requires one).
     */
    fun saveInfo(context: Context, parsed: ParsedStructure, siteLine: SaveSiteLine): SaveInfo? {
        val form = parsed.form
        /**
         * Preference order is new password, then current password, then the parser's own password
         * field. Save needs a password id, so with none there is no offer.
         */
        val passwordId = form.newPasswordId
            ?: form.currentPasswordId
            ?: parsed.passwordField?.autofillId
            ?: return null
        val usernameId = form.usernameId ?: parsed.usernameField?.autofillId
        // Username + password when a username field exists, else password only.
        val dataType = if (usernameId != null) {
            SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME
        } else {
            SaveInfo.SAVE_DATA_TYPE_PASSWORD
        }

        val description = RemoteViews(context.packageName, R.layout.wigg_save_description).apply {
            setTextViewText(R.id.wigg_save_site, siteLine.site)
            // A verified site leaves the unverified line at its layout default.
            if (!siteLine.verified) {
                setTextViewText(
                    R.id.wigg_save_unverified,
                    context.getString(R.string.autofill_no_verified_site),
                )
                setViewVisibility(R.id.wigg_save_unverified, View.VISIBLE)
            }
        }
        val builder = CustomDescription.Builder(description)
        if (usernameId != null) {
            // "^(.+)$" → "$1" copies the whole username into the description. An empty value, or
            // one containing a line break, does not match.
            val transformation = CharSequenceTransformation.Builder(usernameId, Pattern.compile("^(.+)$"), "$1")
            builder.addChild(R.id.wigg_save_username, transformation.build())
        }

        return runCatching {
            // Only the password is required; the username and confirm ids are optional, so Save
            // works when they stay empty.
            SaveInfo.Builder(dataType, arrayOf(passwordId))
                .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
                .setCustomDescription(builder.build())
                .setNegativeAction(SaveInfo.NEGATIVE_BUTTON_STYLE_REJECT, null)
                .also { b ->
                    val optional = listOfNotNull(usernameId, form.confirmPasswordId).filter { it != passwordId }
                    if (optional.isNotEmpty()) b.setOptionalIds(optional.toTypedArray())
                    // setPositiveAction only exists from API 30.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.setPositiveAction(1)
                }
                .build()
        }.onFailure { Log.w(TAG, "saveInfo: build failed: ${it.message}") }.getOrNull()
    }

    /**
     * Guarded picker rows for up to 18 suggested entries, followed by a guarded
     * search row.
     */
    fun suggestionDatasets(
        context: Context,
        guesses: List<CacheEntry>,
        usernameId: AutofillId?,
        passwordId: AutofillId?,
        requestingPackage: String,
        searchTitle: String,
        searchSubtitle: String,
    ): List<Dataset> {
        // 18 suggestions plus the search row is 19, within MAX_DATASETS. Codes 1300–1317 and 1399
        // keep every row's PendingIntent distinct, since extras do not tell PendingIntents apart.
        val suggestions = guesses.take(18).mapIndexedNotNull { idx, e ->
            pickerDataset(
                context, usernameId, passwordId, requestingPackage,
                title = e.label,
                subtitle = e.username.ifEmpty { e.url },
                requestCode = 1300 + idx,
                entryId = e.id,
            )
        }
        val searchRow = pickerDataset(
            context, usernameId, passwordId, requestingPackage,
            title = searchTitle, subtitle = searchSubtitle, requestCode = 1399,
        )
        // If the search row fails to build, the suggestions are still returned.
        return suggestions + listOfNotNull(searchRow)
    }

    /**
     * Bundle datasets into a [FillResponse]. Returns null when there are no datasets
     * or the response cannot be built. [saveInfo] is attached when non-null.
     */
    fun respond(datasets: List<Dataset>, saveInfo: SaveInfo?): FillResponse? {
        // With no datasets, a non-null saveInfo is dropped too; no save-only response is built.
        if (datasets.isEmpty()) return null
        return runCatching {
            val b = FillResponse.Builder()
            datasets.take(MAX_DATASETS).forEach { b.addDataset(it) }
            saveInfo?.let { b.setSaveInfo(it) }
            b.build()
        }.onFailure { Log.w(TAG, "respond: build failed: ${it.message}") }.getOrNull()
    }

    /**
     * Kept outside the 1300–1399 picker range so these PendingIntents never replace a picker
     * row's.
     */
    private const val REQUEST_GENERATE = 1500
    private const val REQUEST_QUEUE_FULL = 1501
}
