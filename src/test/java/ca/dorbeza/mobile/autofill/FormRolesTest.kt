/*
 * Checks that FormRoles picks the username, current, new and confirm password fields from
 * classified fields, and that a field from another frame domain leaves no shared domain.
 */
package ca.dorbeza.mobile.autofill

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormRolesTest {
    /**
     * classify may return null, hence listOfNotNull at the call sites; the frame domain defaults
     * to shop.example.
     */
    private fun field(id: Int, vararg attrs: Pair<String, String>, idEntry: String? = null, domain: String? = "shop.example") =
        FieldClassifier.classify(id, FieldSignals(htmlAttributes = attrs.toList(), idEntry = idEntry, frameDomain = domain))

    @Test
    fun signUpFormGetsNewAndConfirmPasswords() {
        val fields = listOfNotNull(
            field(1, "type" to "email"),
            field(2, "type" to "password", "autocomplete" to "new-password", "passwordrules" to " minlength: 12; "),
            field(3, idEntry = "confirm_password"),
            field(4, "type" to "submit"),
        )
        val form = FormRoles.assign(fields)
        // There is no current password, field 3 is the confirmation by its id entry alone, and the
        // rules come back trimmed of their surrounding spaces.
        assertEquals(PasswordForm<Int?>(1, null, 2, 3, "minlength: 12;"), form)
        assertEquals("shop.example", FormRoles.sharedDomain(fields, form))
    }

    @Test
    fun loginFormAcrossFramesHasNoSharedDomain() {
        val fields = listOfNotNull(
            field(1, "type" to "text", "name" to "login_name"),
            field(2, "type" to "password", domain = "pay.example"),
        )
        val form = FormRoles.assign(fields)
        assertEquals(PasswordForm<Int?>(1, 2, null, null, null), form)
        // The password field's pay.example differs from the username field's shop.example.
        assertNull(FormRoles.sharedDomain(fields, form))
    }
}
