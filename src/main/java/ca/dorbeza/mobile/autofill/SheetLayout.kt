package ca.dorbeza.mobile.autofill

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout whose height is capped at 92% of the visible display frame (or of the display
 * height when the frame is empty).
 */
class SheetLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val frame = Rect().also { getWindowVisibleDisplayFrame(it) }
        // An empty visible frame falls back to the full display height.
        val screenHeight = frame.height().takeIf { h -> h > 0 }
            ?: resources.displayMetrics.heightPixels
        // E.g. a 2000 px frame caps the sheet at 1840 px.
        val maxHeight = (screenHeight * 0.92f).toInt()
        // Bound the cap by the height the parent offered, if any; AT_MOST lets wrap_content still
        // wrap short content.
        val parentMode = MeasureSpec.getMode(heightMeasureSpec)
        // EXACTLY from the parent also becomes AT_MOST, so the sheet can be shorter than offered.
        val heightSpec = if (parentMode != MeasureSpec.UNSPECIFIED) {
            MeasureSpec.makeMeasureSpec(minOf(maxHeight, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.AT_MOST)
        } else {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        }
        // Only the height spec is changed; the width spec passes through as given.
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
