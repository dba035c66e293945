/*
 * Pairs one autofill view id with its field type and new-password flag.
 */
package ca.dorbeza.mobile.autofill

import android.view.autofill.AutofillId

data class ParsedField(
        val autofillId: AutofillId,
        val type: FieldType,
        val isNewPassword: Boolean = false
)
