package ca.dorbeza.mobile.autofill

/**
 * All the signals we have about a single field, ordered strongest-first.
 *
 * @property autofillHints The autofill hints reported for the field.
 * @property inputType The field's `inputType` bitfields.
 * @property htmlAttributes Raw HTML attributes of the field (`type`, `name`, etc.).
 * @property idEntry The `idEntry` attribute value (if available), used as a keyword-match fallback.
 * @property hintText Human-readable hint text, used as a keyword-match fallback.
 * @property frameDomain The domain of the frame this field belongs to, or `null`.
 */
data class FieldSignals(
    val autofillHints: List<String> = emptyList(),
    val inputType: Int = 0,
    val htmlAttributes: List<Pair<String, String>> = emptyList(),
    val idEntry: String? = null,
    val hintText: String? = null,
    val frameDomain: String? = null,
)
