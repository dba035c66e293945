/*
 * Feeds push payloads to PushDisplay through a test transport and checks what Android and JS see
 * afterwards. That covers notifications found by tag and id, notification channels, the ringtone
 * player, the incoming-call screen, the badge, the wake events JS received and the native call
 * ends. Each test starts its own JsHost with the process reported as backgrounded, so the native
 * display path runs. wake hands a payload to the transport and then pumps the host before anything
 * is checked. seal builds encrypted previews for the sms_wake ndp field: one sealed to the stored
 * display key decrypts, and one sealed to any other key falls back to the plain title.
 */
package app.call

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Base64
import appserver.PushServer
import ca.dorbeza.mobile.IncomingCallActivity
import ca.dorbeza.mobile.R
import ca.dorbeza.mobile.host.JsHost
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class PushDisplayTest {
    private val js = JsHost().start()
    /**
     * Posted notifications and channels are read from this manager.
     */
    private val nm = js.app.getSystemService(NotificationManager::class.java)

    /** A push transport as the SSE and UnifiedPush services are one. */
    private val transport = object : PushMessage {
        override val context: Context get() = js.app
        // Each payload goes to displayPush with this transport, and emitToJs forwards to the live
        // module; when no module instance is left, the `?.` drops the event.
        override fun handlePayload(payload: String) = PushDisplay.displayPush(this, payload)
        override fun emitToJs(payload: String, callingSessionGeneration: String?) {
            CallKitModule.instance?.emitMessage(payload, callingSessionGeneration)
        }
    }

    /** Android's report on this process: in front, or in the background with no screen shown. */
    private fun inFront(front: Boolean) {
        // Robolectric's ActivityManager shadow then reports this single process record, with
        // FOREGROUND or CACHED importance, as the running processes.
        val info = RunningAppProcessInfo(js.app.packageName, Process.myPid(), null)
        info.importance = if (front) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(js.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    /**
     * Tests start backgrounded, because in front the wake is handed to JS and nothing is posted,
     * as suppressedWakesPostNothing checks.
     */
    init {
        inFront(false)
    }

    private fun wake(json: String) {
        transport.handlePayload(json)
        js.pump()
    }

    /** The bodies of the wake events JS received. */
    private fun messages() = js.events.filter { it.module == "CallKit" && it.name == "onMessage" }.map { it.body as Map<*, *> }

    /**
     * getNativeCallEnds returns a list of maps; only their reason values are compared, in order.
     */
    private fun callEnds() = (js.call("CallKit", "getNativeCallEnds").value as List<*>).map { (it as Map<*, *>)["reason"] }

    /**
     * A notification matches only when both tag and id match: the SMS wakes are found under their
     * tag with id 0, and the call notification under a null tag with NOTIFICATION_ID.
     */
    private fun posted(tag: String?, id: Int = 0): Notification? =
        nm.activeNotifications.firstOrNull { it.tag == tag && it.id == id }?.notification

    @Test
    fun smsWakePostsTheDecryptedPreview() {
        // A fresh X25519 key whose private bytes are stored as the display key; the preview is
        // sealed to its public key.
        val recipient = X25519PrivateKeyParameters(SecureRandom())
        js.call("CallKit", "storeNotificationDisplayKey", Base64.encodeToString(recipient.encoded, Base64.NO_WRAP))
        js.call("CallKit", "storeSuppressionPrefs", """{"displayLevel":"full"}""")
        // The names map is keyed by the SHA-256 hex of the number's digits without the plus, and
        // the title Alice shows that +15551234567 resolves through that key.
        val alice = sha256Hex("15551234567")
        js.call("CallKit", "storeContactNamesMap", """{"version":1,"entries":{"$alice":"Alice"}}""")
        val ndp = seal(recipient, """{"senderNumber":"+15551234567","messagePreview":"See you at 6"}""")

        // notificationId becomes the notification's tag, and the sealed preview object goes under
        // ndp.
        wake(JSONObject().put("type", "sms_wake").put("notificationId", "sms-1").put("ndp", ndp).toString())

        val n = posted("sms-1")!!
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("See you at 6", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // SMS wakes use the dorbeza_sms channel, whose sound is the app's raw dorbeza_notify
        // resource.
        assertEquals("dorbeza_sms", n.channelId)
        assertEquals("android.resource://ca.dorbeza.mobile/${R.raw.dorbeza_notify}",
            nm.getNotificationChannel("dorbeza_sms").sound.toString())
        // The posted wake raised the badge from 0 to 1.
        assertEquals(1, js.call("CallKit", "getBadgeCount").value)
        // JS got the wake with the tag of its native notification.
        assertEquals("sms-1", JSONObject(messages().single()["payload"] as String).getString("wakeTag"))

        // A preview sealed for another key falls back to the plain wake title.
        val other = seal(X25519PrivateKeyParameters(SecureRandom()), """{"senderNumber":"+15551234567"}""")
        wake(JSONObject().put("type", "sms_wake").put("notificationId", "sms-2").put("ndp", other).toString())
        // Decryption fails, but the wake is still posted; only its title changes.
        assertEquals("New message", posted("sms-2")!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun incomingCallRingsOpensTheCallScreenAndIsDismissed() {
        js.call("CallKit", "setCallingSessionActive", true)
        val generation = js.call("CallKit", "getCallingSessionGeneration").value as String
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created from here on is collected, so the ringtone's single player can
        // be checked to have started.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }

        wake("""{"type":"incoming_call","callId":"c1"}""")
        // The wake reached JS carrying the generation of the active session.
        assertEquals(generation, messages().single()["callingSessionGeneration"])
        // The call notification has no tag, uses the fixed NOTIFICATION_ID and carries a
        // full-screen intent.
        val n = posted(null, IncomingCallManager.NOTIFICATION_ID)!!
        assertNotNull(n.fullScreenIntent)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // The intent saved inside the full-screen PendingIntent is the one Android would launch,
        // so starting the activity with it stands in for the call screen opening.
        val launch = shadowOf(n.fullScreenIntent).savedIntent
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, launch).setup()
        assertFalse(screen.get().isFinishing)
        // Once the call screen is up, the call notification is no longer posted.
        assertEquals(null, posted(null, IncomingCallManager.NOTIFICATION_ID))

        // A second call while c1 rings is refused before it reaches JS.
        wake("""{"type":"incoming_call","callId":"c2"}""")
        assertEquals(1, messages().size)
        // A launch for another session generation closes at once.
        val stale = Intent(launch).putExtra("ca.dorbeza.mobile.CALL_SESSION_GENERATION", "old")
        // A generation that does not match the active session's makes the activity finish during
        // setup.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity::class.java, stale).setup().get().isFinishing)

        // stopRingtone resolves rather than rejects, and the player reports inactive afterwards.
        assertFalse(js.call("CallKit", "stopRingtone").rejected)
        assertFalse(RingtonePlayer.isActive())

        // The server's recheck ends c1: the dismiss broadcast closes the screen, and c1 cannot ring
        // again.
        wake("""{"type":"call_recheck","callId":"c1"}""")
        assertTrue(screen.get().isFinishing)
        // c1 is recorded as terminal, so the next c1 wake posts no notification and is listed with
        // reason terminal_call.
        assertTrue(IncomingCallManager.isCallTerminal(js.app, "c1"))
        wake("""{"type":"incoming_call","callId":"c1"}""")
        assertEquals(null, posted(null, IncomingCallManager.NOTIFICATION_ID))
        assertEquals(listOf("terminal_call"), callEnds())
    }

    @Test
    fun staleCallWakeIsReconciledWithTheServer() {
        // A local push server built with the same auth header and device id stored below;
        // holdPendingCall sets the call it holds as pending, and null clears it.
        val server = PushServer("Bearer t", "dev-1")
        server.holdPendingCall("""{"type":"incoming_call","callId":"c7"}""")
        try {
            js.call("CallKit", "setCallingSessionActive", true)
            // The base URL is given with a trailing slash, and the calling device secret, the last
            // argument, is null here.
            js.call("CallKit", "storePushCredentials", "Bearer t", server.baseUrl + "/", "dev-1", null)
            // Past the 45 s ring window the wake is not rung: the server says whether c7 still rings.
            val minuteAgo = System.currentTimeMillis() - 60_000
            // The third argument backdates the wake a minute, so display asks the server instead
            // of ringing at once.
            PushDisplay.displayPush(transport, """{"type":"incoming_call","callId":"c7"}""", minuteAgo)
            // The server check runs off the test thread, so js.until waits up to 5000 ms for the
            // notification; pendingAnswered of 1 shows the server was asked exactly once.
            assertTrue(js.until(5_000) { posted(null, IncomingCallManager.NOTIFICATION_ID) != null })
            assertEquals(1, server.pendingAnswered)
            // Nothing pending any more: the ringing call's UI is dismissed.
            server.holdPendingCall(null)
            // A recheck with no callId still ends c7, because the server no longer holds a pending
            // call.
            PushDisplay.displayPush(transport, """{"type":"call_recheck"}""")
            assertTrue(js.until(5_000) { posted(null, IncomingCallManager.NOTIFICATION_ID) == null })
            assertTrue(IncomingCallManager.isCallTerminal(js.app, "c7"))
        } finally {
            server.close()
        }
    }

    @Test
    fun suppressedWakesPostNothing() {
        // In front, JS shows the wake itself.
        inFront(true)
        wake("""{"type":"sms_wake","notificationId":"front"}""")
        assertEquals(null, posted("front"))
        // The in-front wake still reached JS: one message and no notification.
        assertEquals(1, messages().size)
        inFront(false)

        js.call("CallKit", "storeSuppressionPrefs", """{"doNotDisturb":true}""")
        wake("""{"type":"sms_wake","notificationId":"quiet"}""")
        wake("""{"type":"read_sync_wake","notificationId":"sync"}""")
        assertEquals(null, posted("quiet"))
        assertEquals(null, posted("sync"))
        // Both wakes suppressed by doNotDisturb left the badge at 0.
        assertEquals(0, js.call("CallKit", "getBadgeCount").value)
        // Recovery wakes get through do-not-disturb.
        wake("""{"type":"recovery_wake","notificationId":"rec"}""")
        assertNotNull(posted("rec"))

        // A call wake with no calling session, or with locked-screen calls turned off, rings
        // nothing and never reaches JS.
        val seen = messages().size
        // The first c9 wake comes with no active session, and the second with the session active
        // but locked calls off.
        wake("""{"type":"incoming_call","callId":"c9"}""")
        js.call("CallKit", "setCallingSessionActive", true)
        js.call("CallKit", "setLockedCallsLevel", "off")
        wake("""{"type":"incoming_call","callId":"c9"}""")
        assertEquals(null, posted(null, IncomingCallManager.NOTIFICATION_ID))
        assertEquals(seen, messages().size)
        // After both wakes the native call ends hold exactly one reason, inactive_session.
        assertEquals(listOf("inactive_session"), callEnds())
    }

    /**
     * Lowercase hex of SHA-256 over the string's UTF-8 bytes, two digits per byte, in the form the
     * names map keys take.
     */
    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Seals [json] for [recipient] as the server does (X25519, HKDF, XChaCha20-Poly1305, AES-GCM). */
    private fun seal(recipient: X25519PrivateKeyParameters, json: String): JSONObject {
        val random = SecureRandom()
        val recipientPk = recipient.generatePublicKey().encoded
        // A one-off X25519 key pair for each seal; its public key goes into sk so the holder of
        // the recipient key can derive the same shared secret.
        val trigger = X25519PrivateKeyParameters(random)
        val shared = ByteArray(32).also { trigger.generateSecret(recipient.generatePublicKey(), it, 0) }
        val wrapKey = ByteArray(32).also {
            // HKDF-SHA256 over the shared secret, with the recipient's public key as salt and the
            // fixed label as info, yields the 32-byte wrap key.
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(shared, recipientPk, "dorbeza-hybrid-v1".toByteArray())) }
                .generateBytes(it, 0, 32)
        }
        // Random 32-byte AES-256 key for the body, which is itself encrypted under the wrap key.
        val bodyKey = ByteArray(32).also(random::nextBytes)
        // XChaCha20-Poly1305: HChaCha20 subkey from nonce bytes 0-15, then ChaCha20-Poly1305 with
        // 4 zero bytes and nonce bytes 16-23.
        val nonce = ByteArray(24).also(random::nextBytes)
        val aead = ChaCha20Poly1305().apply {
            // The tag is 128 bits.
            init(true, AEADParameters(KeyParameter(XChaCha20.hChaCha20(wrapKey, nonce.copyOf(16))), 128, ByteArray(4) + nonce.copyOfRange(16, 24)))
        }
        // The 32 key bytes plus the 16-byte tag give 48 bytes; doFinal writes from the offset that
        // processBytes returned.
        val wrapped = ByteArray(aead.getOutputSize(32))
        aead.doFinal(wrapped, aead.processBytes(bodyKey, 0, 32, wrapped, 0))

        // A 12-byte GCM nonce, sent as n.
        val n = ByteArray(12).also(random::nextBytes)
        val body = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(bodyKey, "AES"), GCMParameterSpec(128, n))
            // AES/GCM appends its 16-byte tag to the ciphertext, which is why e and t are split at
            // size - 16 below.
            doFinal(json.toByteArray())
        }
        fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
        // sk packs a leading byte 1, the 32-byte trigger public key, the 24-byte nonce and the 48
        // wrapped bytes, 105 bytes before Base64; every part is Base64 without line wraps.
        return JSONObject().put("s", 2).put("n", b64(n))
            .put("e", b64(body.copyOf(body.size - 16))).put("t", b64(body.copyOfRange(body.size - 16, body.size)))
            .put("sk", b64(byteArrayOf(1) + trigger.generatePublicKey().encoded + nonce + wrapped))
    }
}
