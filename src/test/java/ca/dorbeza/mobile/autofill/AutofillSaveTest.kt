package ca.dorbeza.mobile.autofill

import android.app.Activity
import android.content.Intent
import android.content.pm.SigningInfo
import android.credentials.CreateCredentialResponse
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import android.view.autofill.AutofillManager
import android.widget.EditText
import androidx.credentials.CreatePasswordRequest
import ca.dorbeza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AutofillSaveTest {
    private val world = AutofillWorld().apply {
        installBrowser(BROWSER)
        signIn(login("e1", "https://shop.example", "ann", "hunter2"))
    }

    /** A login typed into a page of shop.example and submitted: the save sheet the service opens. */
    private fun submit(username: String, password: String): Activity {
        val form = world.form("username" to username, "password" to password, domain = "shop.example")
        val intent = world.intentOf(world.save(form, BROWSER)!!)
        return world.open(SavePasswordActivity::class.java, intent).also { sheet ->
            world.until { world.text(sheet, R.id.sheet_detail).isNotEmpty() }
        }
    }

    @Test
    fun newLoginOnASiteIsQueuedFromTheSheet() {
        val sheet = submit("carol", "Tr0ub4dor&3")
        assertEquals(sheet.getString(R.string.autofill_save_title), world.text(sheet, R.id.sheet_title))
        assertEquals("carol", world.text(sheet, R.id.sheet_username))
        world.click(sheet)
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).resultCode)
        val create = world.kept().single()
        assertEquals(listOf("shop.example", "https://shop.example", "carol", "Tr0ub4dor&3", "typed", world.identityIds[0]),
            listOf(create.label, create.url, create.username, create.password, create.source, create.identityId))
    }

    @Test
    fun aLoginTheVaultHoldsIsNotWrittenAgain() {
        val form = world.form("username" to "ann", "password" to "hunter2", domain = "login.shop.example")
        assertNull(world.save(form, BROWSER))
        world.until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(world.app.getString(R.string.autofill_already_in_vault), ShadowToast.getTextOfLatestToast())
        assertTrue(world.kept().isEmpty())
    }

    @Test
    fun aChangedUsernameReplacesTheKeptRecord() {
        val fields = PendingAutofillWrites.CreateFields("shop.example", "https://shop.example", "dan", "n3w-pass",
            PendingAutofillWrites.Source.TYPED, null)
        PendingAutofillWrites.appendCreate(world.queue, world.identity, world.key, fields, 1L)
        val sheet = submit("daniel", "n3w-pass")
        assertEquals(sheet.getString(R.string.autofill_replace_username_title), world.text(sheet, R.id.sheet_title))
        world.click(sheet)
        val replaced = world.kept().single()
        assertEquals(listOf("daniel", "n3w-pass"), listOf(replaced.username, replaced.password))
    }

    @Test
    fun aGeneratedLoginInAnUnverifiedAppKeepsOneRecordWhenTheUsernameIsEdited() {
        val signup = world.form("username" to "", "new-password" to "")
        val generate = world.fill(signup, APP)!!.datasets.first().authentication
        val sheet = world.open(GenerateLoginActivity::class.java, world.intentOf(generate))
        world.until { world.text(sheet, R.id.sheet_password).isNotEmpty() }
        sheet.findViewById<EditText>(R.id.sheet_username).setText("moor.walker")
        world.click(sheet)
        val password = world.filled(sheet, signup).getValue(1)
        val state = shadowOf(sheet).resultIntent.getBundleExtra(AutofillManager.EXTRA_CLIENT_STATE)

        val submitted = world.form("username" to "moor.walker.77", "new-password" to password)
        val save = world.open(SavePasswordActivity::class.java, world.intentOf(world.save(submitted, APP, state = state)!!))
        world.until { world.text(save, R.id.sheet_detail).isNotEmpty() }
        assertEquals(save.getString(R.string.autofill_replace_username_title), world.text(save, R.id.sheet_title))
        world.click(save)
        val listed = world.module("listPendingWrites").value as List<*>
        val file = java.util.Base64.getDecoder().decode((listed.single() as Map<*, *>)["file"] as String)
        val body = PendingWriteRecord.decrypt(file, world.key).second as PendingRecordBody.Create
        assertEquals(listOf("moor.walker.77", password), listOf(body.username, body.password))
    }

    @Test
    fun aDismissedSheetWritesNothing() {
        val sheet = submit("erin", "pass-erin-1")
        world.click(sheet, R.id.sheet_dismiss)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).resultCode)
        assertTrue(world.kept().isEmpty())
    }

    @Test
    fun credentialManagerPasswordSaveAnswersAndQueues() {
        val password = CreatePasswordRequest("fay", "f4y-pass")
        val request = CreateCredentialRequest(CallingAppInfo("com.example.notes", SigningInfo()),
            password.type, password.credentialData)
        val intent = Intent(world.app, CredentialSaveActivity::class.java)
            .putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, request)
        val sheet = world.open(CredentialSaveActivity::class.java, intent)
        world.until { world.text(sheet, R.id.sheet_detail).isNotEmpty() }
        sheet.findViewById<EditText>(R.id.sheet_username).setText("fay@notes")
        world.click(sheet)
        assertNotNull(shadowOf(sheet).resultIntent.getParcelableExtra(
            CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse::class.java))
        val create = world.kept().single()
        assertEquals(listOf("com.example.notes", "", "fay@notes", "f4y-pass"),
            listOf(create.label, create.url, create.username, create.password))
    }

    private companion object {
        const val BROWSER = "com.android.chrome"
        const val APP = "com.example.signup"
    }
}
