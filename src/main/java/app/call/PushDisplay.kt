package app.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import ca.dorbeza.mobile.R
import org.json.JSONObject

/**
 * Builds and posts the drawer notification for a data-only (background) wake push.
 *
 * Every wake is first forwarded to JS via [PushMessage.emitToJs]; a native notification is
 * posted only while the app is not in the foreground.
 *
 * `sms_wake` pushes can also carry an `ndp` content preview sealed under a key held on this
 * device. When [PushStore.getDisplayLevel] is `name_only` or `full` and
 * [PushStore.getNotificationDisplayKey] holds a key, [buildSmsContent] decrypts it and the post
 * uses the resolved sender name (and, for `full`, the message preview) as title and body.
 */
object PushDisplay {

  /** Time of the last wake post that was allowed to alert; written under the [recentTags] lock. */
  @Volatile
  private var lastWakeMillis = 0L

  /**
   * Claims the alert slot: at most one wake post may alert every 3 seconds.
   *
   * @return true if at least 3 s passed since the last claim (the slot is now taken); false if
   *   this post should be silent.
   */
  private fun claimWakeSlot(now: Long): Boolean {
    // The check and the write share one lock, so two wakes arriving together cannot both claim the
    // slot. Example: a claim at 10_000 refuses 12_999 and allows 13_000. A refused claim leaves
    // lastWakeMillis unchanged, so the window runs from the last alerting post.
    synchronized(recentTags) {
      if (now - lastWakeMillis >= 3_000L) {
        lastWakeMillis = now
        return true
      }
    }
    return false
  }

  /** Maximum number of wake tags remembered by [recentTags]. */
  private const val MAX_TRACKED = 64

  /** Access-ordered map that drops its eldest entry once it holds more than [MAX_TRACKED]. */
  private class TagCache : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
    /**
     * Runs after each put: inserting the 65th distinct tag drops the eldest. With access order,
     * posting an existing tag again moves it to the newest end.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
      return size > MAX_TRACKED
    }
  }

  /** Tags of recently posted native wake notifications. */
  private val recentTags = TagCache()

  // Group key shared by SMS wake notifications and their group summary.
  private val SMS_GROUP_KEY = "ca.dorbeza.SMS_GROUP"

  /**
   * Decrypted (title, body) for an `sms_wake`, or null. See the note on this class.
   */
  private fun buildSmsContent(
    push: PushMessage,
    json: JSONObject,
    wakeType: String,
  ): Pair<String, String>? {
    if (wakeType != "sms_wake") return null
    val ndp = json.optJSONObject("ndp") ?: return null
    val level = PushStore.getDisplayLevel(push.context)
    // Only `name_only` and `full` reveal message content.
    if (level != "name_only" && level != "full") return null
    val key = PushStore.getNotificationDisplayKey(push.context) ?: return null
    // Any failure from here on, including no key or no sender, yields null and the plain wake
    // title with an empty body.
    val plaintext = NotificationDecryptor.decryptNotification(ndp, key) ?: return null

    val phone = plaintext.senderNumber ?: return null
    val name = CallerLabelResolver.resolve(phone, PushStore.getContactNamesMap(push.context))
    // name_only yields the sender name with an empty body.
    val preview = if (level == "full") plaintext.messagePreview.orEmpty() else ""
    return Pair(name, preview)
  }

  /**
   * Whether a notification with this tag at id 0 is currently shown in the tray. Returns true
   * when the lookup fails.
   */
  private fun hasActiveNotification(context: Context, tag: String): Boolean {
    var found = false
    try {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      for (n in nm.activeNotifications) {
        // Every post here uses id 0 with the notification id as tag, so the tag alone identifies a
        // wake.
        if (n.id == 0 && n.tag == tag) {
          found = true
          break
        }
      }
    } catch (_: Exception) {
      // On lookup failure treat the notification as still shown.
      found = true
    }
    // A true result lets postRichNotification go ahead, so a failed lookup posts rather than
    // drops.
    return found
  }

  /**
   * Posts (or updates in place) the notification for [notificationTag] with the given [title]
   * and [body]. Skipped when a native wake for this tag was posted but is no longer in the tray,
   * so a dismissed banner stays dismissed. A non-empty [routingJson] is attached to the tap
   * intent.
   */
  fun postRichNotification(
    context: Context,
    notificationTag: String,
    title: String,
    body: String,
    channelId: String,
    silent: Boolean,
    routingJson: String,
  ) {
    PushStore.ensureNotificationChannels(context)
    // Live wakes are posted with tag == notificationId (see postWake), so a rich update
    // targets the same tag. A tracked wake that is gone from the tray was dismissed.
    if (isTagPosted(notificationTag) && !hasActiveNotification(context, notificationTag)) {
      Log.i("PushDisplay", "rich post skipped — the native banner for this wake was dismissed")
      return
    }

    // Only message and call notifications carry a badge count.
    var badgeCount: Int? = null
    if (channelId == "dorbeza_sms" || channelId == "dorbeza_calls") {
      val count = PushStore.getBadgeCount(context)
      // A zero count sets no number on the notification and skips applyBadgeCount.
      if (count > 0) badgeCount = count
    }

    val extras: Map<String, String> = if (routingJson.isEmpty()) emptyMap()
      else mapOf(Pair("ca.dorbeza.extra.ROUTING_JSON", routingJson))
    // onlyAlertOnce keeps in-place updates from alerting again; postWake passes false.
    postNotification(context, title, body, notificationTag, channelId, silent, badgeCount, extras, onlyAlertOnce = true)
  }

  /**
   * Notification id for a wake payload: `notificationId` from the `data` wrapper or the flat
   * payload, else `wake-<payload hash>`.
   */
  fun resolveNotificationId(payload: String): String {
    var clientNotificationId = ""
    try {
      val json = JSONObject(payload)
      // Accept both the flat shape and the FCM data-wrapper shape.
      val dataJson = json.optJSONObject("data")
      clientNotificationId = dataJson?.optString("notificationId", "").orEmpty()
      if (clientNotificationId.isEmpty()) {
        clientNotificationId = json.optString("notificationId", "")
      }
    } catch (_: Exception) {
    }
    // hashCode may be negative, giving for example wake--42; identical payloads map to the same
    // id, so a redelivery updates the same notification.
    return if (clientNotificationId.isEmpty()) "wake-${payload.hashCode()}" else clientNotificationId
  }

  /** Whether a wake for this tag was recently posted. */
  private fun isTagPosted(tag: String): Boolean {
    synchronized(recentTags) {
      return tag in recentTags
    }
  }

  private fun postNotification(
    context: Context,
    title: String,
    body: String,
    notificationId: String,
    channelId: String,
    silent: Boolean,
    badgeCount: Int?,
    extras: Map<String, String>,
    onlyAlertOnce: Boolean,
  ) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Message and call channels post at high priority, everything else at default.
    val priority = when (channelId) {
      "dorbeza_sms", "dorbeza_calls" -> NotificationCompat.PRIORITY_HIGH
      else -> NotificationCompat.PRIORITY_DEFAULT
    }
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      extras.forEach { (key, value) -> putExtra(key, value) }
    }
    // The request code keeps PendingIntents apart per notification id; extras play no part in
    // PendingIntent matching, so without it FLAG_UPDATE_CURRENT would rewrite the routing extras
    // of other shown notifications. Ids with equal hash codes share one.
    val deepLinkIntent = PendingIntent.getActivity(
      context,
      notificationId.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val builder = NotificationUtils.applyNotificationIcon(
      NotificationCompat.Builder(context, channelId),
      context,
    )
      .setContentTitle(title)
      .setContentText(body)
      .setPriority(priority)
      .setSilent(silent)
      .setOnlyAlertOnce(onlyAlertOnce)
      .setAutoCancel(true)
      .setContentIntent(deepLinkIntent)
    // Grouping applies only to SMS notifications.
    if (channelId == "dorbeza_sms") {
      builder.setGroup(SMS_GROUP_KEY)
    }
    if (badgeCount != null) {
      builder.setNumber(badgeCount).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
    }
    // Tagged with the notification id so later posts for the same id update it in place.
    nm.notify(notificationId, 0, builder.build())
    if (channelId == "dorbeza_sms") {
      // Group summary for the SMS group.
      val groupSummary = NotificationUtils.applyNotificationIcon(
        NotificationCompat.Builder(context, channelId),
        context,
      )
        .setContentTitle(context.getString(R.string.wake_title_sms))
        .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.wake_title_sms)))
        .setGroup(SMS_GROUP_KEY)
        .setGroupSummary(true)
        .setSilent(silent)
        .setOnlyAlertOnce(onlyAlertOnce)
        .setAutoCancel(true)
        .build()
      // Posted with no tag, so it never replaces the tagged id-0 wake notifications; it is
      // reposted after every SMS child.
      nm.notify(0, groupSummary)
    }
    if (badgeCount != null) PushStore.applyBadgeCount(context, badgeCount)
  }

  /** Remembers that a wake notification with this tag was posted. */
  private fun markPosted(tag: String) {
    synchronized(recentTags) {
      recentTags[tag] = true
    }
  }

  /**
   * Posts a minimal local wake notification. When [wakeType] is provided, the tap intent carries
   * the wake type and notification id as extras.
   */
  private fun postWake(
    push: PushMessage,
    title: String,
    body: String,
    notificationId: String,
    channelId: String,
    silent: Boolean = false,
    badgeCount: Int? = null,
    wakeType: String? = null,
    isRecovery: Boolean = false,
  ) {
    // Recovery wakes bypass the 3 s alert slot; other wakes posted inside it go silent.
    val silenced = silent || (!isRecovery && !claimWakeSlot(System.currentTimeMillis()))
    // Recorded before posting so a rich update for this tag finds it and runs the dismissal check.
    markPosted(notificationId)
    val context = push.context
    val extras = buildMap {
      // The fallback post passes no wake type, so its tap intent carries no extras.
      if (wakeType != null) {
        put("ca.dorbeza.extra.WAKE_TYPE", wakeType)
        put("ca.dorbeza.extra.NOTIFICATION_ID", notificationId)
      }
    }
    postNotification(context, title, body, notificationId, channelId, silenced, badgeCount, extras, false)
  }

  /**
   * Adds the native notification tag to the wake payload before it is emitted to JS.
   */
  private fun withWakeTag(payload: String, wakeTag: String): String {
    return try {
      // An existing wakeTag field is overwritten; a payload that is not a JSON object is emitted
      // unchanged.
      JSONObject(payload).put("wakeTag", wakeTag).toString()
    } catch (_: Exception) {
      payload
    }
  }

  /**
   * Age of a wake in milliseconds, or null when the timestamp is missing or non-positive, lies
   * in the future, or is more than a year old.
   */
  fun wakeAgeMillis(wakeTimeMillis: Long?, now: Long): Long? {
    if (wakeTimeMillis == null || wakeTimeMillis <= 0L) return null
    val age = now - wakeTimeMillis
    // The upper bound is 365 days, 31_536_000_000 ms. Example: now 10_000 and wake 4_000 give
    // 6_000; a wake at 12_000 gives null.
    if (age < 0L || age > 365L * 24L * 60L * 60L * 1000L) return null
    return age
  }

  /**
   * Forwards a data-only push to JS and, while the app is in the background, displays it as a
   * local drawer notification or native incoming-call UI.
   *
   * @param push the received push; provides the context and the JS bridge.
   * @param payload the raw wake JSON (either flat or wrapped inside `data`).
   * @param wakeTimeMillis wake timestamp in epoch millis used for staleness checks; null
   *   means the age is unknown.
   */
  fun displayPush(push: PushMessage, payload: String, wakeTimeMillis: Long? = null) {
    PushStore.ensureNotificationChannels(push.context)

    // Wrapper-first, flat fallback for the type; flat-first, wrapper fallback for the call id.
    var wakeType = ""
    var callId = ""
    var json: JSONObject? = null
    try {
      json = JSONObject(payload)
      val innerDataJson = json.optJSONObject("data")
      wakeType = innerDataJson?.optString("type", "").orEmpty()
      if (wakeType.isEmpty()) {
        wakeType = json.optString("type", "")
      }
      callId = json.optString("callId", "")
      if (callId.isEmpty()) {
        callId = innerDataJson?.optString("callId", "").orEmpty()
      }
    } catch (_: Exception) {
      // Unparseable payload: type and call id stay empty.
    }

    // Read once here; the same generation is rechecked after the slot is taken and passed to JS
    // and the call UI.
    val activeSessionGeneration =
      if (wakeType == "incoming_call") CallingSession.getActiveGeneration(push.context) else null

    // A call wake while the app is neither visible nor in the foreground is governed by the
    // locked-screen calls level.
    val locked = wakeType == "incoming_call" &&
      !IncomingCallManager.isAppVisible() &&
      !NotificationUtils.isAppInForeground()
    val lockedLevel = if (locked) LockedCallsStore.getLevel(push.context) else null
    // Returns before the slot is taken and before emitToJs, so JS never sees a wake stopped here.
    if (lockedLevel == "off") {
      Log.i("PushDisplay", "incoming_call wake suppressed natively: locked-screen calls level is off")
      return
    }

    if (wakeType == "incoming_call") {
      if (callId.isEmpty() || activeSessionGeneration == null) {
        Log.i("PushDisplay", "suppressed incoming_call wake without an active native session")
        // A missing call id with an active session returns without recording a call end; only the
        // inactive-session case is recorded.
        if (activeSessionGeneration == null) {
          NativeCallEndLog.recordCallEnd(push.context, "inactive_session")
        }
        return
      }
      if (IncomingCallManager.isCallTerminal(push.context, callId)) {
        Log.i("PushDisplay", "suppressed incoming_call wake already canceled on this device")
        NativeCallEndLog.recordCallEnd(push.context, "terminal_call")
        return
      }
      if (!IncomingCallManager.canPostCallNotifications(push.context)) {
        NativeCallEndLog.recordCallEnd(push.context, "notifications_disabled")
        return
      }
      // Taken only after the terminal and permission checks, so a wake dropped by those never
      // holds the slot.
      if (!IncomingCallManager.acquireCallSlot(push.context, callId, activeSessionGeneration)) {
        Log.i("PushDisplay", "suppressed concurrent incoming_call wake on occupied installation")
        return
      }
    }

    val wakeTagId = resolveNotificationId(payload)

    // The session generation must still be active before the wake is handed to JS.
    if (activeSessionGeneration != null && !CallingSession.isActiveGeneration(push.context, activeSessionGeneration)) {
      // The slot for this call was taken above; the call is expired before returning.
      NativeCallEndLog.recordCallEnd(push.context, "inactive_session")
      IncomingCallManager.expireCall(push.context, callId)
      return
    }
    // wakeTag lets JS address the native notification posted for this wake.
    push.emitToJs(withWakeTag(payload, wakeTagId), activeSessionGeneration)

    // call_recheck is an internal wake and never renders a drawer notification.
    if (wakeType == "call_recheck" && callId.isNotEmpty()) {
      IncomingCallManager.expireCall(push.context, callId)
      return
    }

    // In the foreground JS renders the wake itself.
    if (!NotificationUtils.isAppInForeground()) {
      try {
        // If the first parse failed, this parse throws again and control drops to the generic
        // fallback below, so an unparseable payload still gets a default post unless wakes are
        // suppressed.
        val wakeJson = json ?: JSONObject(payload)
        val dataJson = wakeJson.optJSONObject("data")
        var bgWakeType = dataJson?.optString("type", "").orEmpty()
        if (bgWakeType.isEmpty()) {
          bgWakeType = wakeJson.optString("type", "")
        }
        val ageMs = wakeAgeMillis(wakeTimeMillis, System.currentTimeMillis())
        when (bgWakeType) {
          // Consumed silently by JS.
          "read_sync_wake" -> return
          "call_recheck" -> {
            PushReconciler.reconcile(push)
            return
          }
          "incoming_call" -> {
            // Past the 45 s ring window the call is reconciled instead of rung.
            if (ageMs != null && ageMs > 45_000L) {
              Log.i(
                "PushDisplay",
                "incoming_call wake is ${ageMs / 1000}s old (past the ring window) — reconciling, not ringing",
              )
              PushReconciler.reconcile(push)
              return
            }
            if (callId.isNotEmpty()) {
              val sessionGeneration = activeSessionGeneration ?: return
              Log.i("PushDisplay", "incoming_call wake (bg): native FSI notification, canUseFullScreenIntent=${IncomingCallManager.checkFullScreenPermission(push.context)}")
              IncomingCallManager.postIncomingCall(
                push.context,
                callId,
                sessionGeneration,
                hideCallerName = locked && lockedLevel != null,
              )
              return
            }
            Log.w("PushDisplay", "incoming_call wake missing callId — cannot post native call UI")
            return
          }
          "sms_read_dismiss_wake" -> return
        }

        // Recovery wakes are never suppressed by DND, quiet hours or snooze.
        val isRecovery = bgWakeType == "recovery_wake"
        // A suppressed wake posts nothing and leaves the badge count unchanged.
        if (!isRecovery && PushStore.isSuppressedNow(push.context)) {
          Log.d("PushDisplay", "wake suppressed by DND/quiet-hours/snooze: $bgWakeType")
        } else {
          val context = push.context
          val (wakeTitle, channelId) = when (bgWakeType) {
            "voicemail_wake" -> context.getString(R.string.wake_title_voicemail) to "dorbeza_calls"
            "support_wake" -> context.getString(R.string.wake_title_support) to "dorbeza_system"
            "billing_wake" -> context.getString(R.string.wake_title_billing) to "dorbeza_billing"
            "call_notification_wake" -> context.getString(R.string.wake_title_call_notification) to "dorbeza_calls"
            "credit_wake" -> context.getString(R.string.wake_title_credit) to "dorbeza_billing"
            "sms_wake" -> context.getString(R.string.wake_title_sms) to "dorbeza_sms"
            "admin_support_wake" -> context.getString(R.string.wake_title_admin_support) to "dorbeza_system"
            "achievement_wake" -> context.getString(R.string.wake_title_achievement) to "dorbeza_system"
            else -> context.getString(R.string.wake_title_default) to "dorbeza_system"
          }
          // Message, call-notification and voicemail wakes bump the badge count.
          val badgeCount = when (bgWakeType) {
            "sms_wake", "call_notification_wake", "voicemail_wake" -> PushStore.incrementBadgeCount(context)
            else -> null
          }
          // Other types get null here and keep the type title with an empty body.
          val content = buildSmsContent(push, wakeJson, bgWakeType)
          // Wakes older than 5 minutes are posted without alerting.
          val stale = !isRecovery && ageMs != null && ageMs > 300_000L
          if (stale) {
            Log.i("PushDisplay", "$bgWakeType wake is ${ageMs / 1000}s old — landing silently")
          }
          val title = content?.first ?: wakeTitle
          val body = content?.second ?: ""
          // Recovery wakes are never silent here and postWake skips the slot for them, so they
          // always alert.
          val silent = stale || !(isRecovery || PushStore.isWakeSoundEnabled(context, bgWakeType))
          postWake(push, title, body, wakeTagId, channelId, silent, badgeCount, bgWakeType, isRecovery)
        }
      } catch (_: Exception) {
        // Fallback: a generic notification unless wakes are currently suppressed.
        if (!PushStore.isSuppressedNow(push.context)) {
          val fallbackTitle = push.context.getString(R.string.wake_title_default)
          postWake(push, fallbackTitle, "", wakeTagId, "dorbeza_system")
        }
      }
    }
  }
}
