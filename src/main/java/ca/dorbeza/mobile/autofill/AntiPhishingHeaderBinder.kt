package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Shows the user's anti-phishing marker as a header at the top of a sheet: their text on their
 * colour. A look-alike screen from another app cannot read the cache, so it cannot show it.
 */
object AntiPhishingHeaderBinder {
    private const val HEADER_TAG = "wigg_anti_phishing_header"

    /**
     * Adds the header to [root] (a ViewGroup) on first use and updates it after; a null [marker]
     * hides it. With [chime], the marker is also spoken to screen-reader users, who cannot see it.
     */
    fun bind(activity: Activity, root: View, marker: AntiPhishingMarker?, chime: Boolean = false) {
        val group = root as? ViewGroup ?: return
        var header = group.findViewWithTag<TextView>(HEADER_TAG)
        if (marker == null) {
            header?.visibility = View.GONE
            return
        }
        if (header == null) {
            val padding = (8 * activity.resources.displayMetrics.density).toInt()
            header = TextView(activity).apply {
                tag = HEADER_TAG
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
            }
            group.addView(header, 0, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        header.text = marker.text
        header.setBackgroundColor(marker.color)
        // Dark text on a light marker colour, light text on a dark one.
        header.setTextColor(if (Color.luminance(marker.color) > 0.5f) Color.BLACK else Color.WHITE)
        header.visibility = View.VISIBLE
        if (chime) header.announceForAccessibility(marker.text)
    }
}
