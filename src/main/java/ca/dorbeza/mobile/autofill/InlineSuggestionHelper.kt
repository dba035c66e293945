package ca.dorbeza.mobile.autofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.autofill.InlinePresentation
import android.view.inputmethod.InlineSuggestionsRequest

import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi

/**
 * Builds inline keyboard suggestions. Returns null when the request offers no
 * presentation spec or the spec doesn't support the v1 inline UI, so the caller
 * falls back to the dropdown.
 */
object InlineSuggestionHelper {

    fun build(
        context: Context,
        request: InlineSuggestionsRequest,
        index: Int,
        title: String,
        subtitle: String?,
    ): InlinePresentation? {
        val specs = request.inlinePresentationSpecs
        if (specs.isEmpty()) return null
        // An index past the end reuses the last spec, so extra suggestions share its style.
        val spec = specs[minOf(index, specs.size - 1)]

        val style = UiVersions.getVersions(spec.style)
        if (!style.contains(UiVersions.INLINE_UI_VERSION_1)) return null

        // Long-pressing the suggestion opens the app.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Every suggestion uses request code 2001 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent. If the app has no launch intent, an empty Intent is used.
        val content = InlineSuggestionUi.newContentBuilder(
            PendingIntent.getActivity(
                context,
                2001,
                launchIntent ?: Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        ).setTitle(title)
        if (!subtitle.isNullOrEmpty()) {
            content.setSubtitle(subtitle)
        }

        // A build failure returns null, just like an unsupported spec, so the caller falls back to
        // the dropdown.
        return try {
            InlinePresentation(content.build().slice, spec, false)
        } catch (e: Exception) {
            null
        }
    }
}
