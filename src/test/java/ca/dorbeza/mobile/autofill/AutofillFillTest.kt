package ca.dorbeza.mobile.autofill

import android.app.PendingIntent
import android.service.autofill.FillResponse
import android.widget.RadioButton
import android.widget.RadioGroup
import ca.dorbeza.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AutofillFillTest {
    private val world = AutofillWorld()
    private val shop = world.login("e1", "https://shop.example", "ann", "hunter2")
    private val mail = world.login("e2", "https://mail.example", "bob", "s3cret")

    /** Each row: (the sheet it opens, its request code) or, unguarded, its entry id. */
    private fun rows(response: FillResponse?) = response!!.datasets.map { dataset ->
        dataset.authentication?.let {
            val pending: PendingIntent = (it as RoboIntentSender).pendingIntent
            shadowOf(pending).savedIntent.component!!.shortClassName.substringAfterLast('.') + ":" + shadowOf(pending).requestCode
        } ?: dataset.id
    }

    @Test
    fun appLoginFormIsFilledWithTheLoginTheCacheAssociates() {
        world.signIn(shop, mail, associations = """{"pkg":"com.example.shop","eid":"e1"}""")
        val form = world.form("username" to "", "password" to "")
        val response = world.fill(form, "com.example.shop")
        assertEquals(listOf("e1"), rows(response))
        assertEquals(listOf("ann", "hunter2"), response!!.datasets[0].fieldValues.map { it.textValue.toString() })
        assertNotNull(response.saveInfo)
    }

    @Test
    fun withoutMasterKeyOrFreshCacheTheSignInRowIsOffered() {
        val form = world.form("username" to "", "password" to "")
        assertEquals(listOf("AutofillPickerActivity:1001"), rows(world.fill(form, "com.example.shop")))
        world.signIn(shop)
        world.writeCache(shop, freshForMs = -1000)
        assertEquals(listOf("AutofillPickerActivity:1001"), rows(world.fill(form, "com.example.shop")))
    }

    @Test
    fun browserSignupFormOffersTheGenerateAndPickerRows() {
        world.installBrowser("com.android.chrome")
        world.signIn(mail)
        val rules = "minlength: 24; required: digit; allowed: lower, digit;"
        val form = world.form("emailAddress" to "", "new-password" to "", "new-password" to "", domain = "shop.example", rules = rules)
        val response = world.fill(form, "com.android.chrome")
        assertEquals(listOf("GenerateLoginActivity:1500", "AutofillPickerActivity:1102"), rows(response))
        val generate = world.intentOf(response!!.datasets[0].authentication)
        assertEquals("shop.example", generate.getStringExtra(GenerateLoginActivity.EXTRA_WEB_DOMAIN))
        assertEquals(rules, generate.getStringExtra(GenerateLoginActivity.EXTRA_PASSWORD_RULES))

        // The sheet fills a generated password obeying the rules and queues the new login.
        val sheet = world.open(GenerateLoginActivity::class.java, generate)
        world.until { world.text(sheet, R.id.sheet_password).isNotEmpty() }
        sheet.findViewById<RadioButton>(R.id.sheet_type_character).performClick()
        sheet.findViewById<android.widget.EditText>(R.id.sheet_username).setText("new@shop.example")
        world.click(sheet)
        val filled = world.filled(sheet, form)
        val password = filled.getValue(1)
        assertEquals(mapOf(0 to "new@shop.example", 1 to password, 2 to password), filled)
        assertTrue(password, password.length >= 24 && password.all { it in 'a'..'z' || it in '0'..'9' } && password.any { it.isDigit() })
        val create = world.kept().single()
        assertEquals(listOf("shop.example", "https://shop.example", "new@shop.example", password, "generated", PendingPasswordKind.CHARACTER),
            listOf(create.label, create.url, create.username, create.password, create.source, create.kind))
        assertEquals(world.identityIds[0], create.identityId)
    }

    @Test
    fun pickerFillsTheChosenLogin() {
        world.installBrowser("com.android.chrome")
        world.signIn(shop, mail)
        val form = world.form("username" to "", "password" to "", domain = "news.example")
        val row = world.fill(form, "com.android.chrome")!!.datasets.single()
        val sheet = world.open(AutofillPickerActivity::class.java, world.intentOf(row.authentication))
        world.until { sheet.findViewById<RadioGroup>(R.id.sheet_chooser).childCount == 2 }
        assertEquals("blue fox", sheet.findViewById<android.view.View>(R.id.sheet_root).findViewWithTag<android.widget.TextView>("wigg_anti_phishing_header").text)
        sheet.findViewById<android.widget.EditText>(R.id.sheet_search).setText("shop")
        world.until { sheet.findViewById<RadioGroup>(R.id.sheet_chooser).childCount == 1 }
        world.click(sheet)
        assertEquals(mapOf(0 to "ann", 1 to "hunter2"), world.filled(sheet, form))
    }

    @Test
    fun sheetsRefuseAsTheGateSays() {
        world.signIn(shop)
        val intent = android.content.Intent(world.app, AutofillPickerActivity::class.java)
        ShadowBuild.setTags("test-keys")
        val modified = world.open(AutofillPickerActivity::class.java, intent)
        world.until { world.text(modified, R.id.sheet_detail).isNotEmpty() }
        assertEquals(modified.getString(R.string.autofill_state_modified), world.text(modified, R.id.sheet_detail))
        world.click(modified)
        assertTrue(modified.isFinishing)

        ShadowBuild.setTags("release-keys")
        val fields = PendingAutofillWrites.CreateFields("x", "", "", "pw", PendingAutofillWrites.Source.TYPED, null)
        repeat(PendingWriteStore.CONFIRMED_CAP) { PendingAutofillWrites.appendCreate(world.queue, world.identity, world.key, fields, 1L) }
        val full = world.open(GenerateLoginActivity::class.java, intent.setClass(world.app, GenerateLoginActivity::class.java))
        world.until { world.text(full, R.id.sheet_detail).isNotEmpty() }
        assertEquals(full.getString(R.string.autofill_queue_full_title), world.text(full, R.id.sheet_title))
        assertEquals(full.getString(R.string.autofill_open_dorbeza), world.text(full, R.id.sheet_primary))
    }
}
