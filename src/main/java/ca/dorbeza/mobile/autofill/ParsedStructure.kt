/*
 * Holds the fields found in one autofill request with its web domain, package and password form,
 * and picks the username and password fields to fill. Each pick prefers the field whose id the
 * form names and falls back to the first field of a matching type.
 */
package ca.dorbeza.mobile.autofill

import android.view.autofill.AutofillId

data class ParsedStructure(
        val fields: List<ParsedField>,
        val webDomain: String?,
        val packageName: String?,
        val form: PasswordForm<AutofillId?> = PasswordForm(null, null, null, null, null)
) {
    val hasFillableFields: Boolean
        get() = usernameField != null || passwordField != null

    val passwordField: ParsedField?
        get() {
            // A null form id, or one that matches no field, falls through to the type search
            // below.
            form.currentPasswordId?.let { id ->
                fields.firstOrNull { it.autofillId == id }?.let {
                    return it
                }
            }
            return fields.firstOrNull { it.type == FieldType.PASSWORD }
        }

    val usernameField: ParsedField?
        get() {
            form.usernameId?.let { id ->
                fields.firstOrNull { it.autofillId == id }?.let {
                    return it
                }
            }
            // Email fields also serve as the username when the form names no usable username
            // field.
            return fields.firstOrNull {
                it.type == FieldType.USERNAME || it.type == FieldType.EMAIL
            }
        }

    val isSignupForm: Boolean get() = form.isNewPasswordForm
}
