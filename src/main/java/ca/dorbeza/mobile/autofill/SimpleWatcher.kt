/*
 * Adapts TextWatcher to a single callback that, after every edit, receives the full current text,
 * or an empty string for null.
 */
package ca.dorbeza.mobile.autofill

import android.text.Editable
import android.text.TextWatcher

class SimpleWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) { onChange(s?.toString() ?: "") }
}
