/*
 * Groups a form's field ids and rules string; a non-null new-password id marks a new-password
 * form.
 */
package ca.dorbeza.mobile.autofill

data class PasswordForm<Id>(
    val usernameId: Id,
    val currentPasswordId: Id,
    val newPasswordId: Id,
    val confirmPasswordId: Id,
    val passwordRules: String?,
) {
    val isNewPasswordForm: Boolean get() = newPasswordId != null
}
