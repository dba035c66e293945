/*
 * Persists push credentials, a notification display key, a contact-name map, a badge count and
 * suppression settings in one private SharedPreferences file, and sets up the app's notification
 * channels. Writers encrypt the auth header, calling device secret, display key and contact map
 * through KeystoreCipher before storing them. The matching readers decrypt and return null on
 * failure, except the auth header reader, which returns the raw stored string. The API base URL,
 * call device id, badge count and suppression JSON are stored as plain values, and the suppression
 * readers hand that JSON to SuppressionPolicy. Every method reopens the same preferences file on
 * each call, so the only state kept in memory is the channel-creation flag.
 */
package app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.util.Base64
import badge.BadgeManager
import ca.dorbeza.mobile.R
import java.util.Calendar

/**
 * Reads/writes push credentials and rendering settings from SharedPreferences
 * ("dorbeza_foreground_sse"). Credentials, the notification display key and the
 * contact names map are encrypted via [KeystoreCipher]. Non-key caches (badge count,
 * suppression prefs JSON) are stored directly without encryption.
 */
object PushStore {
    private const val PREFS = "dorbeza_foreground_sse"
    private const val KEY_CONTACT_NAMES = "contact_names_map"
    private const val KEY_AUTH_HEADER = "sse_auth_header"
    private const val KEY_API_BASE = "sse_api_base_url"
    private const val KEY_CALL_DEVICE_ID = "call_device_id"
    private const val KEY_CALLING_DEVICE_SECRET = "calling_device_secret"
    private const val KEY_NOTIFICATION_DISPLAY_PRIV = "notification_display_priv"
    private const val KEY_APP_BADGE_COUNT = "app_badge_count"
    private const val KEY_SUPPRESSION_PREFS = "suppression_prefs"

    @Volatile private var channelsCreated = false

    // ------------------------------------------------------------------
    // Credential writers — secrets are encrypted with KeystoreCipher.encrypt()
    // ------------------------------------------------------------------

    fun storePushCredentials(
        context: Context,
        authHeader: String?,
        apiBaseUrl: String?,
        callDeviceId: String? = null,
        callingDeviceSecret: String? = null,
    ): Boolean {
        // A null auth header or calling device secret deletes the stored entry, while a null API
        // base URL or call device id leaves the previous value untouched. Every change goes into
        // one editor that is committed by the single apply() below. If KeystoreCipher.encrypt
        // throws partway, the edit is never applied, nothing is written and false is returned.
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit().apply {
                if (authHeader != null) {
                    putString(KEY_AUTH_HEADER, KeystoreCipher.encrypt(authHeader))
                } else {
                    remove(KEY_AUTH_HEADER)
                }
                if (apiBaseUrl != null) putString(KEY_API_BASE, apiBaseUrl)
                if (callDeviceId != null) putString(KEY_CALL_DEVICE_ID, callDeviceId)
                if (callingDeviceSecret != null) {
                    putString(KEY_CALLING_DEVICE_SECRET, KeystoreCipher.encrypt(callingDeviceSecret))
                } else {
                    remove(KEY_CALLING_DEVICE_SECRET)
                }
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so a true result does not confirm that the disk write finished.
                apply()
            }
            true
        } catch (e: Exception) {
            android.util.Log.w("AcmePushStore", "storePushCredentials failed", e)
            false
        }
    }

    /**
     * The Base64 text is encrypted as a string and only decoded on read by
     * getNotificationDisplayKey, which returns null unless it decodes to exactly 32 bytes. A
     * failure here is only logged, and the caller is not told.
     */
    fun storeNotificationDisplayKey(context: Context, privateKeyBase64: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_NOTIFICATION_DISPLAY_PRIV, KeystoreCipher.encrypt(privateKeyBase64))
                .apply()
        } catch (e: Exception) {
            android.util.Log.w("AcmePushStore", "storeNotificationDisplayKey failed", e)
        }
    }

    /**
     * The JSON is encrypted and stored without validation; it is only parsed on read by
     * CallerLabelResolver.parseEntries, so malformed input shows up there as a null map. Failures
     * here are logged and swallowed.
     */
    fun storeContactNamesMap(context: Context, json: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_CONTACT_NAMES, KeystoreCipher.encrypt(json))
                .apply()
        } catch (e: Exception) {
            android.util.Log.w("AcmePushStore", "storeContactNamesMap failed", e)
        }
    }

    /**
     * Unlike the writers above, this one has no try/catch and no encryption. The three suppression
     * readers below read the JSON back raw.
     */
    fun storeSuppressionPrefs(context: Context, json: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SUPPRESSION_PREFS, json).apply()
    }

    // ------------------------------------------------------------------
    // Badge count (stored unencrypted)
    // ------------------------------------------------------------------

    fun getBadgeCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored value, or 0 when absent, passes through BadgeCounter.normalize on read as
        // well as on write, so a count stored by incrementBadgeCount is normalized when it is read
        // back.
        return BadgeCounter.normalize(prefs.getInt(KEY_APP_BADGE_COUNT, 0))
    }

    fun setBadgeCount(context: Context, count: Int) {
        val normalized = BadgeCounter.normalize(count)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putInt(KEY_APP_BADGE_COUNT, normalized).apply()
        // Pushes the normalized count to the launcher badge after persisting it.
        applyBadgeCount(context, normalized)
    }

    fun incrementBadgeCount(context: Context): Int {
        val next = BadgeCounter.increment(getBadgeCount(context))
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only persists the new count; the launcher badge changes only when setBadgeCount or
        // applyBadgeCount is called.
        prefs.edit().putInt(KEY_APP_BADGE_COUNT, next).apply()
        return next
    }

    // ------------------------------------------------------------------
    // Credential readers — decrypt on read
    // ------------------------------------------------------------------

    fun getAuthHeader(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_AUTH_HEADER, null) ?: return null
        // If decryption throws, the stored string itself is returned rather than null.
        return try { KeystoreCipher.decrypt(stored) } catch (_: Exception) { stored }
    }

    fun getApiBaseUrl(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_API_BASE, null)
    }

    fun getCallDeviceId(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_CALL_DEVICE_ID, null)
    }

    fun getCallingDeviceSecret(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_CALLING_DEVICE_SECRET, null) ?: return null
        // Unlike getAuthHeader, a decryption failure yields null, never the stored string.
        return try { KeystoreCipher.decrypt(stored) } catch (_: Exception) { null }
    }

    fun getNotificationDisplayKey(context: Context): ByteArray? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val b64 = prefs.getString(KEY_NOTIFICATION_DISPLAY_PRIV, null) ?: return null
        return try {
            val plain = KeystoreCipher.decrypt(b64)
            val bytes = Base64.decode(plain, Base64.NO_WRAP)
            // Only a decoded value of exactly 32 bytes is returned; any other length, a decryption
            // failure or bad Base64 gives null.
            if (bytes.size == 32) bytes else null
        } catch (_: Exception) { null }
    }

    fun getContactNamesMap(context: Context): Map<String, CharSequence>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_CONTACT_NAMES, null) ?: return null
        return try {
            val decrypted = KeystoreCipher.decrypt(json)
            // A decryption or parse failure gives null, the same as an absent entry, so callers
            // cannot tell the two apart.
            CallerLabelResolver.parseEntries(decrypted)
        } catch (_: Exception) { null }
    }

    // ------------------------------------------------------------------
    // Suppression / display level (stored unencrypted)
    // ------------------------------------------------------------------

    fun isWakeSoundEnabled(context: Context, wakeType: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SUPPRESSION_PREFS, null)
        // When no suppression JSON is stored, null is passed, and SuppressionPolicy.isSoundEnabled
        // treats that as sound enabled.
        return SuppressionPolicy.isSoundEnabled(json, wakeType)
    }

    fun isSuppressedNow(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SUPPRESSION_PREFS, null)
        // Evaluated against the device's current local time in the default time zone, from
        // Calendar.getInstance().
        return SuppressionPolicy.isQuietHoursNow(json, Calendar.getInstance())
    }

    fun getDisplayLevel(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SUPPRESSION_PREFS, null)
        // Yields "nothing" when no suppression JSON is stored or it cannot be parsed.
        return SuppressionPolicy.getDisplayLevel(json)
    }

    // ------------------------------------------------------------------
    // Channel creation
    // ------------------------------------------------------------------

    fun ensureNotificationChannels(context: Context) {
        if (channelsCreated) return
        createNotificationChannels(context)
    }

    fun createNotificationChannels(context: Context) {
        // The flag is set before any channel is built, so ensureNotificationChannels returns early
        // from then on, whatever happens in the rest of this method.
        channelsCreated = true
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // The sound is looked up by name at runtime. getIdentifier returns 0 when no raw resource
        // of that name exists, and in that case setSound is skipped and the channels keep the
        // system default sound.
        val soundResId = context.resources.getIdentifier("dorbeza_notify", "raw", context.packageName)
        val soundUri = if (soundResId != 0) {
            Uri.parse("android.resource://${context.packageName}/$soundResId")
        } else null

        // SMS and call channels: high importance with vibration and lights
        val alertChannels = listOf(
            "dorbeza_sms" to R.string.notification_channel_sms,
            "dorbeza_calls" to R.string.notification_channel_calls,
        ).map { (id, nameResId) ->
            val displayName = context.getString(nameResId)
            // IMPORTANCE_HIGH allows heads-up display for SMS and call notifications;
            // VISIBILITY_PRIVATE hides their content on a secure lock screen.
            NotificationChannel(id, displayName, NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                enableLights(true)
                setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                if (soundUri != null) {
                    setSound(soundUri, audioAttributes)
                }
            }
        }

        // Billing and system channels: default importance
        val infoChannels = listOf(
            "dorbeza_billing" to R.string.notification_channel_billing,
            "dorbeza_system" to R.string.notification_channel_system,
        ).map { (id, nameResId) ->
            val displayName = context.getString(nameResId)
            NotificationChannel(id, displayName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE)
                if (soundUri != null) {
                    setSound(soundUri, audioAttributes)
                }
            }
        }
        // For a channel id that already exists, Android keeps the existing importance, sound and
        // vibration and updates only its name, so changes to those settings here only apply on
        // devices where the channels did not exist before.
        notificationManager.createNotificationChannels(alertChannels + infoChannels)
    }

    fun cancelNotification(context: Context, notificationId: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels by tag and id 0, so it only removes a notification that was posted with
        // notificationId as its tag and 0 as its id.
        nm.cancel(notificationId, 0)
    }

    /**
     * Removes the credentials, display key and contact map; the badge count and suppression JSON
     * are kept.
     */
    fun clearAllStoredData(context: Context) {
        clearPushCredentials(context)
        clearNotificationDisplayKey(context)
        clearContactNamesMap(context)
    }

    fun clearPushCredentials(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_AUTH_HEADER)
            .remove(KEY_API_BASE)
            .remove(KEY_CALL_DEVICE_ID)
            .remove(KEY_CALLING_DEVICE_SECRET)
            .apply()
    }

    fun clearNotificationDisplayKey(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_NOTIFICATION_DISPLAY_PRIV)
            .apply()
    }

    fun clearContactNamesMap(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CONTACT_NAMES)
            .apply()
    }

    fun applyBadgeCount(context: Context, count: Int) {
        try {
            // A count of zero or less clears the badge instead of setting it, and exceptions from
            // BadgeManager are swallowed so a badge failure does not reach the caller.
            if (count <= 0) {
                BadgeManager.clear(context.applicationContext)
                return
            }

            BadgeManager.setCount(context.applicationContext, count)
        } catch (_: Exception) {}
    }

    /**
     * Removes only the secret, leaving the auth header, base URL and device id in place.
     */
    fun clearCallingDeviceSecret(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_CALLING_DEVICE_SECRET)
            .apply()
    }
}
