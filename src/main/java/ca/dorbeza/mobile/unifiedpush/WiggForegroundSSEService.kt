/*
 * Runs a foreground Android service that holds one long-lived server-sent-events HTTP stream open
 * and passes each message it receives to PushDisplay. onStartCommand sorts every start into user
 * start, automatic restart, forced retry, stop or plain start. It checks the matching policy,
 * persists the connection config to shared preferences, and asks SseReaderCoordinator either to
 * reconnect the existing reader or to claim a new one on the single listener thread. runSSELoop
 * then repeats connect, read and jittered backoff until shouldRun is cleared. Each state change
 * goes through ServiceStateManager into onStateChanged, which publishes a snapshot and redraws the
 * ongoing notification. A network callback and a fixed-delay watchdog send their reconnect
 * requests through the same triggerReconnectNow path, and companion functions let receivers read
 * the persisted flags without a running instance.
 */
package ca.dorbeza.mobile.unifiedpush

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.call.CallKitModule
import app.call.NotificationUtils
import app.call.PushDisplay
import app.call.PushMessage
import app.call.PushReconciler
import app.call.PushStore
import app.call.RestartPolicy

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import ca.dorbeza.mobile.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.SSLException

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the PushMessage implementation by supplying context, handlePayload and emitToJs, and
 * as the foreground service that owns the reader thread, watchdog and network callback.
 */
class WiggForegroundSSEService : Service(), PushMessage {

    /**
     * Holds state and helpers that callers outside the service use without a running instance,
     * such as boot and heartbeat receivers and the JS module.
     */
    companion object {
        private const val TAG = "WiggForegroundSSE"
        private const val CHANNEL_ID = "dorbeza_foreground"
        private const val NOTIFICATION_ID = 9001
        private const val STOPPED_NOTIFICATION_ID = 9002
        /**
         * Backoff starts at 1 s and doubles after each fully elapsed wait, capped at 300 s: 1, 2,
         * 4 … 256, then 300 s.
         */
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 300_000L
        private const val CONNECT_TIMEOUT_MS = 15_000
        /**
         * The read timeout is longer than KEEPALIVE_TIMEOUT_MS, so the watchdog can mark a silent
         * stream DEGRADED and disconnect it before the read itself times out.
         */
        private const val READ_TIMEOUT_MS = 90_000
        /**
         * The watchdog runs every 15 s, so silence or a stall is noticed up to one interval after
         * it crosses its threshold; for example, a 75 s silence is acted on somewhere between 75
         * and 90 s.
         */
        private const val WATCHDOG_INTERVAL_MS = 15_000L
        private const val KEEPALIVE_TIMEOUT_MS = 75_000L
        private const val CONNECT_STALL_TIMEOUT_MS = 30_000L

        private const val PREFS_NAME = "dorbeza_foreground_sse"
        private const val PREF_URL = "sse_url"
        private const val PREF_ACTIVE = "sse_active"
        // True after a task swipe stopped delivery with keep-alive off. Unlike
        // PREF_ACTIVE this is not revocation: it only holds back automatic
        // restarts. App open, explicit retry and logout clear it.
        private const val PREF_STOPPED_BY_SWIPE = "sse_stopped_by_swipe"
        /**
         * Defaults to true when never written (see isKeepAliveOnSwipe).
         */
        private const val PREF_KEEP_ALIVE_ON_SWIPE = "sse_keep_alive_on_swipe"
        /**
         * Each clearActiveOnBoot increments this value; a user start carrying an older value is
         * refused in onStartCommand.
         */
        private const val PREF_SESSION_GENERATION = "sse_session_generation"
        const val EXTRA_SESSION_GENERATION = "sessionGeneration"

        const val ACTION_STOP = "STOP"
        const val ACTION_FORCE_RECONNECT = "FORCE_RECONNECT"
        const val ACTION_AUTO_RECONNECT = "AUTO_RECONNECT"
        const val EXTRA_USER_START = "userStart"
        const val EXTRA_RECONNECT_SOURCE = "reconnectSource"

        /**
         * Static mirrors of the live instance, written in onCreate and cleared in onDestroy, so
         * companion calls can reach the running service and its state.
         */
        @Volatile private var isRunning = false
        @Volatile private var runningServiceRef: WiggForegroundSSEService? = null
        @Volatile private var stateManagerRef: ServiceStateManager? = null
        /**
         * Starts as STOPPED with no topic, retry or error data until the first state transition
         * replaces it.
         */
        @Volatile private var currentSnapshot = ServiceSnapshot(SseState.STOPPED, null, null, null, 0, null, null)

        fun isRunning(): Boolean = isRunning
        fun snapshotForModule(): ServiceSnapshot = currentSnapshot
        /**
         * Combines the persisted active, URL, keep-alive and swipe-stop flags with whether the app
         * still has a task; RestartPolicy makes the decision.
         */
        fun mayAutoRestart(context: Context, appTaskPresent: Boolean): Boolean = RestartPolicy.mayAutoRestart(
            isActiveOnBoot(context),
            getStoredUrl(context) != null,
            isKeepAliveOnSwipe(context),
            isStoppedBySwipe(context),
            appTaskPresent,
        )
        /** Whether the app has a task. Unknown (no ActivityManager, null tasks or
         *  an error) is treated as present. */
        fun appTaskPresent(context: Context): Boolean {
            return try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // A missing ActivityManager or a null task list both fall through to true here.
                am?.appTasks?.isNotEmpty() ?: true
            } catch (_: Exception) {
                true
            }
        }
        /** Restarts delivery when the app comes to the foreground after a swipe
         *  stop. No-op unless stopped by swipe, still active and a URL is stored. */
        fun resumeAfterSwipeStop(context: Context) {
            if (!isStoppedBySwipe(context) || !isActiveOnBoot(context)) return
            val url = getStoredUrl(context) ?: return
            Log.i(TAG, "App entered foreground with a swipe-stop armed; resuming delivery")
            val intent = Intent(context, WiggForegroundSSEService::class.java).apply {
                putExtra("url", url)
                putExtra(EXTRA_USER_START, true)
                // Carries the current generation so allowsUserStart in onStartCommand accepts this
                // start.
                putExtra(EXTRA_SESSION_GENERATION, currentSessionGeneration(context))
            }
            try {
                // The platform can refuse a foreground-service start from the background; the
                // refusal is only logged, and the swipe flag stays set for a later attempt.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.w(TAG, "resume after swipe-stop refused: ${e.message}")
            }
        }
        @Throws(JSONException::class)
        fun transitionsForModule(): JSONArray {
            // Returns an empty array when no instance is alive, because onDestroy nulls
            // stateManagerRef.
            return stateManagerRef?.transitionsJson() ?: JSONArray()
        }
        fun isActiveOnBoot(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_ACTIVE, false)

        fun isStoppedBySwipe(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_STOPPED_BY_SWIPE, false)

        /** commit(), not apply(): automatic restarts read this flag, so the write
         *  must be durable immediately. */
        private fun setStoppedBySwipe(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_STOPPED_BY_SWIPE, true).commit()
        }

        private fun clearStoppedBySwipe(context: Context) {
            // Also uses commit, so a cleared flag is visible at once to the restart checks that
            // read it.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(PREF_STOPPED_BY_SWIPE).commit()
        }

        fun isKeepAliveOnSwipe(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEEP_ALIVE_ON_SWIPE, true)

        /**
         * apply writes asynchronously; readers in the same process still see the new value at once
         * through the in-memory preferences.
         */
        fun setKeepAliveOnSwipe(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_KEEP_ALIVE_ON_SWIPE, enabled).apply()
        }

        fun getStoredUrl(context: Context): String? =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_URL, null)

        /**
         * Increments the generation and clears the active flag, URL and swipe flag in a single
         * synchronous commit. For example, generation 3 becomes 4, so a queued user start that
         * captured 3 is refused. Push credentials are cleared even when the commit fails.
         */
        fun clearActiveOnBoot(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val generation = prefs.getLong(PREF_SESSION_GENERATION, 0L) + 1L
            val persisted = prefs.edit()
                .putLong(PREF_SESSION_GENERATION, generation)
                .putBoolean(PREF_ACTIVE, false)
                .remove(PREF_URL)
                .remove(PREF_STOPPED_BY_SWIPE)
                .commit()
            if (!persisted) Log.w(TAG, "Could not persist SSE logout generation")
            PushStore.clearPushCredentials(context)
        }

        fun currentSessionGeneration(context: Context): Long =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREF_SESSION_GENERATION, 0L)

        /**
         * Only signals a live instance: it ends the reader but does not stop the service. Because
         * intentionalShutdown is set, the later onDestroy clears the stored config and cancels the
         * schedules.
         */
        fun revokeReaderAuthorizationForLogout() {
            runningServiceRef?.beginIntentionalShutdown()
        }
    }

    /**
     * Gives each connection attempt an increasing id that only appears in logs.
     */
    private val connIdCounter = AtomicLong(0)

    /**
     * Gate for the reader loop. The stop paths and a 401/403 response clear it; starts and
     * permitted retries set it again.
     */
    private val shouldRun = AtomicBoolean(true)
    /**
     * The open connection, if any. Other threads call disconnect on it to break the reader's
     * blocking read.
     */
    @Volatile private var connection: HttpURLConnection? = null

    /**
     * Time the last line arrived, or 0 before the first successful connect; the watchdog and
     * onAvailable use it to judge whether the stream is alive.
     */
    private val lastByteAt = AtomicLong(0)
    /**
     * Stamped only when the state value changes, so it measures how long the current state has
     * lasted.
     */
    @Volatile private var stateEnteredAt: Long = 0L
    /**
     * A single worker thread means runSSELoop tasks run one after another, never side by side.
     * checkKeepalive counts live threads by this name.
     */
    private val readerExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "wigg-sse-listener").apply { isDaemon = true }
    }
    private val readerCoordinator = SseReaderCoordinator()
    /**
     * Once set, refreshNotification posts nothing and mayStartReader refuses, so a stopping
     * service neither redraws nor restarts.
     */
    @Volatile private var shuttingDown = false

    /**
     * Each transition reports to onStateChanged with the new snapshot.
     */
    private val stateManager = ServiceStateManager(::onStateChanged)

    /**
     * Reset to 1 s after a 200 response or an explicit retry, doubled after each full backoff
     * wait, and replaced by the recovery plan after a reader crash.
     */
    private var backoffMs = INITIAL_BACKOFF_MS
    /**
     * Marks a deliberate stop; onDestroy then clears the stored config and cancels the restart
     * schedules.
     */
    @Volatile private var intentionalShutdown = false
    /**
     * Blocks any new reader. onDestroy also cancels the ongoing notification when this is set.
     */
    @Volatile private var swipeStopped = false
    @Volatile private var lastNotifiedState: SseState? = null
    /**
     * Created on first use and reused for every backoff wait.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private var watchdog: ScheduledExecutorService? = null
    private var watchdogTask: ScheduledFuture<*>? = null

    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Copies each snapshot to the companion, then stamps stateEnteredAt only when the state value
     * differs from the last one seen. This way, repeated transitions into the same state do not
     * reset the stall timing in checkKeepalive. Each event send and the notification refresh sit
     * in separate try blocks, so one failure does not skip the rest.
     */
    private fun onStateChanged(snap: ServiceSnapshot) {
        currentSnapshot = snap
        if (snap.state != lastNotifiedState) {
            lastNotifiedState = snap.state
            stateEnteredAt = System.currentTimeMillis()
        }
        try {
            ExpoUnifiedPushModule.instance?.sendEvent("onServiceState", snap.toMap())
        } catch (_: Exception) {}
        try {
            ExpoUnifiedPushModule.instance?.sendEvent("onForegroundSSEStatus", mapOf(
                "connected" to (snap.state == SseState.CONNECTED)
            ))
        } catch (_: Exception) {}
        try { refreshNotification() } catch (_: Exception) {}
    }

    override val context: Context
        get() = applicationContext

    /**
     * Payloads handed over through the PushMessage interface go to the same display path as stream
     * messages.
     */
    override fun handlePayload(payload: String) {
        PushDisplay.displayPush(this, payload)
    }

    /**
     * Publishes the static references first, then sets up the channels, the network callback and
     * the watchdog. The callback and watchdog live for the whole instance, whether or not a reader
     * exists.
     */
    override fun onCreate() {
        super.onCreate()
        isRunning = true
        runningServiceRef = this
        stateManagerRef = stateManager
        createNotificationChannel()
        PushStore.createNotificationChannels(this)
        registerNetworkCallback()
        startWatchdog()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first on every start, before any early return, because a service started with
        // startForegroundService must promote itself to foreground promptly or the platform stops
        // it.
        startForeground(NOTIFICATION_ID, buildNotification(stateManager.snapshot()))
        // True only when the extra is present and true; a null intent counts as not a user start.
        val userStart = intent?.getBooleanExtra(EXTRA_USER_START, false) == true
        // A user start with no generation extra passes -1 to the policy, which compares it with
        // the persisted generation.
        if (userStart && !SseServiceEntryPolicy.allowsUserStart(
                intent?.getLongExtra(EXTRA_SESSION_GENERATION, -1L) ?: -1L,
                currentSessionGeneration(this),
            )
        ) {
            Log.i(TAG, "Stale user start refused after session invalidation")
            // Flags are set before stopSelf so that racing network or watchdog callbacks cannot
            // start a reader or redraw the notification.
            shuttingDown = true
            shouldRun.set(false)
            readerCoordinator.stop()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Every automatic start (auto-reconnect, or a restart without an action)
        // must pass the restart policy before the config below is re-armed.
        val automaticSource = when {
            intent?.action == ACTION_AUTO_RECONNECT -> intent.getStringExtra(EXTRA_RECONNECT_SOURCE)
                ?.let { name -> SseReconnectSource.entries.firstOrNull { it.name == name && it.automatic } }
                ?: SseReconnectSource.WORK_MANAGER
            intent?.action == null && !userStart -> SseReconnectSource.HEARTBEAT
            else -> null
        }
        if (automaticSource != null) {
            val snap = stateManager.snapshot()
            if (!SseServiceEntryPolicy.allowsAutomatic(
                    automaticSource, snap.state, shouldRun.get(),
                    mayAutoRestart(this, appTaskPresent(this)),
                )) {
                Log.i(TAG, "Automatic start refused by restart policy")
                // When authentication has failed, the service stays up with its FAILED_AUTH
                // notification instead of stopping, so the repair entry point remains visible.
                if (stateManager.snapshot().state == SseState.FAILED_AUTH) return START_NOT_STICKY
                shuttingDown = true
                // Copies the persisted swipe flag, so onDestroy removes the ongoing notification
                // when this refusal follows a swipe stop.
                swipeStopped = isStoppedBySwipe(this)
                shouldRun.set(false)
                readerCoordinator.stop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Every action except STOP removes a leftover swipe-stopped notification.
        if (intent?.action != ACTION_STOP) {
            try {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(STOPPED_NOTIFICATION_ID)
            } catch (_: Exception) {}
        }

        when (intent?.action) {
            ACTION_STOP -> {
                // Being intentional, this stop makes onDestroy clear the stored config and cancel
                // the watchdog and heartbeat schedules.
                intentionalShutdown = true
                shuttingDown = true
                shouldRun.set(false)
                readerCoordinator.stop()
                // Breaks a blocked readLine so the reader can see shouldRun is false and exit.
                connection?.disconnect()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_FORCE_RECONNECT -> {
                // Reached from the Retry action on the ongoing notification.
                val snap = stateManager.snapshot()
                if (!SseServiceEntryPolicy.allowsExplicitRetry(
                        snap.state,
                        isActiveOnBoot(this),
                        getStoredUrl(this) != null,
                    )
                ) {
                    Log.i(TAG, "Force-reconnect refused: delivery is not authorized for retry")
                    // As with the automatic refusal, FAILED_AUTH keeps the service alive instead
                    // of stopping it.
                    if (stateManager.snapshot().state != SseState.FAILED_AUTH) {
                        shuttingDown = true
                        shouldRun.set(false)
                        readerCoordinator.stop()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                    return START_NOT_STICKY
                }
                // A permitted retry clears the swipe stop before the config is reloaded.
                clearStoppedBySwipe(this)
                if (!ensureStoredConfigLoaded()) {
                    Log.w(TAG, "Force-reconnect with no stored URL, stopping service")
                    shuttingDown = true
                    shouldRun.set(false)
                    readerCoordinator.stop()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Re-enables the loop, in case an auth failure had cleared it; EXPLICIT_RETRY also
                // resets backoff inside triggerReconnectNow.
                shouldRun.set(true)
                triggerReconnectNow(SseReconnectSource.EXPLICIT_RETRY)
                return START_STICKY
            }
            ACTION_AUTO_RECONNECT -> {
                if (!ensureStoredConfigLoaded()) {
                    Log.w(TAG, "Auto-reconnect with no stored URL, stopping service")
                    shuttingDown = true
                    shouldRun.set(false)
                    readerCoordinator.stop()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // The automatic policy check above has already passed for this source.
                triggerReconnectNow(automaticSource ?: SseReconnectSource.WORK_MANAGER)
                return START_STICKY
            }
        }

        // Each intent extra overrides the stored value field by field. For example, an intent
        // carrying only a url still uses the stored auth header, base URL and device id.
        val url = intent?.getStringExtra("url") ?: getStoredUrl(this)
        val authHeader = intent?.getStringExtra("authHeader") ?: PushStore.getAuthHeader(this)
        val apiBaseUrl = intent?.getStringExtra("apiBaseUrl") ?: PushStore.getApiBaseUrl(this)
        val deviceId = intent?.getStringExtra("deviceId") ?: PushStore.getCallDeviceId(this)

        if (url == null) {
            Log.w(TAG, "No SSE URL provided, stopping service")
            // Marked intentional, so onDestroy also clears whatever config and schedules remain.
            intentionalShutdown = true
            shuttingDown = true
            shouldRun.set(false)
            readerCoordinator.stop()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Only a user start clears the swipe stop, and only after the null-URL
        // bail above, so a swipe stop is never cleared without a URL.
        if (userStart) {
            clearStoppedBySwipe(this)
        }

        // Returns the coordinator's new config and whether it differs from the one already held.
        val (newConfig, configChanged) = readerCoordinator.updateConfig(
            url, authHeader, apiBaseUrl, deviceId,
        )
        stateManager.setTopicFromUrl(url)

        // Runs on every start that gets this far, even when nothing changed, so the active flag
        // and credentials are rewritten each time.
        persistConfig(newConfig)

        // Same config, a live reader and no auth failure: only the timers are rescheduled, and the
        // working stream is left alone.
        if (!configChanged && readerCoordinator.hasReader() &&
            stateManager.snapshot().state != SseState.FAILED_AUTH) {
            WiggServiceWatchdog.schedule(this)
            WiggSseHeartbeatReceiver.schedule(this)
            return START_STICKY
        }

        stateManager.transition(
            SseState.CONNECTING, if (configChanged) "config-changed" else "start",
        )
        refreshNotification()
        shouldRun.set(true)
        // With a reader already claimed, a reconnect is requested so it picks up the new config;
        // otherwise a new reader is claimed. Both branches choose the same source.
        if (readerCoordinator.hasReader()) {
            val source = when {
                userStart -> SseReconnectSource.USER_START
                automaticSource != null -> automaticSource
                else -> SseReconnectSource.WORK_MANAGER
            }
            triggerReconnectNow(source)
        } else {
            val source = when {
                userStart -> SseReconnectSource.USER_START
                automaticSource != null -> automaticSource
                else -> SseReconnectSource.WORK_MANAGER
            }
            startReaderIfNeeded(source)
        }

        // Schedules the external watchdog and heartbeat, which can restart the service if it dies.
        WiggServiceWatchdog.schedule(this)
        WiggSseHeartbeatReceiver.schedule(this)

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Asks RestartPolicy what to do when the user removes the app task. The answer is a quick
     * restart, a durable stop until the app is opened, or nothing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        when (
            RestartPolicy.taskRemovedAction(
                intentionalShutdown = intentionalShutdown,
                active = isActiveOnBoot(this),
                hasUrl = getStoredUrl(this) != null,
                keepAlive = isKeepAliveOnSwipe(this),
            )
        ) {
            RestartPolicy.RestartAction.RESCHEDULE_RESTART -> {
                Log.i(TAG, "Task removed; scheduling prompt restart (keep-alive on swipe)")
                WiggSseHeartbeatReceiver.scheduleImmediate(this)
                WiggServiceWatchdog.scheduleImmediate(this)
            }
            RestartPolicy.RestartAction.STOP -> {
                Log.i(TAG, "Task removed with keep-alive OFF; stopping delivery until the app is opened")
                // The flag is committed before anything else, so a restart racing this stop
                // already sees it.
                setStoppedBySwipe(this)
                shuttingDown = true
                swipeStopped = true
                shouldRun.set(false)
                readerCoordinator.stop()
                connection?.disconnect()
                postSwipeStoppedNotification()
                // Cancels the pending restarts so they do not undo the swipe stop.
                WiggSseHeartbeatReceiver.cancelRestart(this)
                WiggServiceWatchdog.cancelOneShot(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            RestartPolicy.RestartAction.NOTHING -> {
                Log.i(TAG, "Task removed; not restarting (stopping=$intentionalShutdown active=${isActiveOnBoot(this)} keepAlivePref=${isKeepAliveOnSwipe(this)})")
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Stops and unblocks the reader, then interrupts its thread through shutdownNow, before the
     * watchdog, wake lock and callback are released. The STOPPED transition still reaches
     * onStateChanged and the module events.
     */
    override fun onDestroy() {
        shouldRun.set(false)
        isRunning = false
        readerCoordinator.stop()
        connection?.disconnect()
        readerExecutor.shutdownNow()
        stopWatchdog()
        releaseWakeLock()
        unregisterNetworkCallback()
        stateManager.transition(SseState.STOPPED, "destroy")
        if (swipeStopped) {
            try {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(NOTIFICATION_ID)
            } catch (_: Exception) {}
        }
        // Only a deliberate stop clears the persisted config; after any other destroy the config
        // stays, so the restart policy can revive delivery.
        if (intentionalShutdown) {
            clearConfig()
            WiggServiceWatchdog.cancel(this)
            WiggSseHeartbeatReceiver.cancel(this)
        }
        // The identity check keeps a newer instance's reference from being cleared by an older
        // one.
        if (runningServiceRef === this) runningServiceRef = null
        stateManagerRef = null
        super.onDestroy()
    }

    /**
     * Lets the coordinator decide, passing mayStartReader as the gate, and returns whether the
     * request was accepted. On acceptance, the open connection is disconnected so a blocked read
     * ends. SCHEDULE_READER also starts a new reader; any other accepted decision relies on the
     * running loop finding the pending request through consumeReconnect or hasPendingReconnect.
     */
    private fun triggerReconnectNow(source: SseReconnectSource): Boolean {
        val decision = readerCoordinator.requestReconnect(source) { mayStartReader(source) }
        if (decision == SseReconnectDecision.REJECTED) {
            Log.i(TAG, "Reconnect rejected source=$source")
            return false
        }
        if (source == SseReconnectSource.EXPLICIT_RETRY) {
            backoffMs = INITIAL_BACKOFF_MS
            stateManager.setNextRetryAt(null)
        }
        val caller = Thread.currentThread().name
        Log.i(TAG, "Reconnect accepted source=$source decision=$decision caller=$caller")
        connection?.disconnect()
        if (decision == SseReconnectDecision.SCHEDULE_READER) {
            startReaderIfNeeded(source)
        }
        return true
    }

    /**
     * The shutdown flags block every source. Non-automatic sources such as user starts and
     * explicit retries skip the restart policy, while automatic ones must pass it.
     */
    private fun mayStartReader(source: SseReconnectSource): Boolean {
        if (shuttingDown || intentionalShutdown || swipeStopped) return false
        if (!source.automatic) return true

        return SseServiceEntryPolicy.allowsAutomatic(
            source,
            stateManager.snapshot().state,
            shouldRun.get(),
            mayAutoRestart(this, appTaskPresent(this)),
        )
    }

    /**
     * Starts a reader only when the coordinator grants the claim. If the executor rejects the
     * task, the claim is released and, if delivery is still wanted, the state moves to crash
     * backoff; the watchdog's zero-reader check can then request a new reader.
     */
    private fun startReaderIfNeeded(source: SseReconnectSource) {
        if (!readerCoordinator.claimReader { mayStartReader(source) }) return
        try {
            readerExecutor.execute { runSSELoop() }
        } catch (exception: RejectedExecutionException) {
            readerCoordinator.releaseReader()
            if (shouldRun.get() && !shuttingDown) {
                establishUnexpectedExitBackoff(exception)
            }
        }
    }

    /**
     * Each pass first consumes any pending reconnect so the request that led here is not acted on
     * again. It then takes the current config, where null ends the loop, and connects. A normal
     * return means the stream closed, authentication failed or a reconnect is pending.
     */
    private fun runSSELoop() {
        val readerThread = Thread.currentThread()
        Log.i(TAG, "reader START id=${readerThread.id}")
        try {
            while (shouldRun.get()) {
                readerCoordinator.consumeReconnect()
                val connectionConfig = readerCoordinator.configSnapshot() ?: break

                try {
                    connectAndListen(connectionConfig)
                    if (!shouldRun.get()) break
                    // A reconnect requested while connected skips backoff and connects again at
                    // once.
                    if (readerCoordinator.consumeReconnect() != null) continue
                    stateManager.recordErrorKind(ErrorKind.STREAM_CLOSED)
                    stateManager.transition(SseState.BACKOFF, "stream-closed")
                } catch (e: InterruptedException) {
                    if (!shouldRun.get() || shuttingDown) break
                    if (readerCoordinator.consumeReconnect() != null) continue
                    throw e
                } catch (e: Exception) {
                    if (!shouldRun.get()) break
                    if (readerCoordinator.consumeReconnect() != null) continue
                    val errorKind = classifyError(e)
                    stateManager.recordErrorKind(errorKind)
                    stateManager.transition(
                        SseState.BACKOFF, "error",
                        detail = errorKind.name.lowercase(),
                    )
                    // The logged delay is the base step; the actual wait is jittered below.
                    Log.w(TAG, "SSE connection error (${errorKind.name}), reconnecting in ${backoffMs}ms")
                }

                if (!shouldRun.get()) break
                // A reconnect queued during error handling skips the wait.
                if (readerCoordinator.hasPendingReconnect()) continue

                // For example, a 4000 ms base gives a wait between 2000 and 5999 ms.
                val waitMs = jitter(backoffMs)
                val retryAt = System.currentTimeMillis() + waitMs
                stateManager.setNextRetryAt(retryAt)
                refreshNotification()

                try {
                    // Holds a partial wake lock for at most 60 s of the wait. A fully elapsed wait
                    // doubles the step (8000 becomes 16000), a reconnect keeps it, and a stop ends
                    // the loop.
                    acquireWakeLock(waitMs)
                    when (readerCoordinator.awaitBackoff(waitMs) { shouldRun.get() }) {
                        SseBackoffWaitResult.ELAPSED ->
                            backoffMs = min(MAX_BACKOFF_MS, backoffMs * 2)
                        SseBackoffWaitResult.RECONNECT -> Unit
                        SseBackoffWaitResult.STOPPED -> break
                    }
                } finally {
                    releaseWakeLock()
                }
            }
        } catch (throwable: Throwable) {
            try {
                Log.e(TAG, "reader CRASHED id=${readerThread.id} category=${throwable.javaClass.simpleName}")
            } finally {
                if (shouldRun.get() && !shuttingDown) {
                    establishUnexpectedExitBackoff(throwable)
                }
            }
        } finally {
            // Runs on every exit. A reconnect queued while this reader was ending starts a fresh
            // reader; on the single-thread executor that task runs after this one returns.
            val nextReconnect = readerCoordinator.releaseReader()
            Log.i(TAG, "reader EXIT id=${readerThread.id} shouldRun=${shouldRun.get()} pending=${nextReconnect?.source}")
            if (nextReconnect != null && shouldRun.get()) {
                startReaderIfNeeded(nextReconnect.source)
            }
        }
    }

    /**
     * Asks SseUnexpectedExitRecoveryPolicy for a retry time and next step based on a jittered
     * delay. It records the crash as BACKOFF, and the plan's step replaces backoffMs.
     */
    private fun establishUnexpectedExitBackoff(error: Throwable) {
        val waitMs = jitter(backoffMs)
        val plan = SseUnexpectedExitRecoveryPolicy.plan(
            now = System.currentTimeMillis(),
            jitteredDelayMs = waitMs,
            currentBackoffMs = backoffMs,
            maxBackoffMs = MAX_BACKOFF_MS,
        )
        stateManager.recordErrorKind(ErrorKind.UNKNOWN)
        stateManager.transition(
            SseState.BACKOFF,
            "reader-crashed",
            detail = error.javaClass.simpleName.lowercase(),
        )
        stateManager.setNextRetryAt(plan.retryAt)
        refreshNotification()
        backoffMs = plan.nextBackoffMs
    }

    @Throws(IOException::class)
    private fun connectAndListen(config: SseConnectionConfig) {
        stateManager.transition(SseState.CONNECTING, "connect-start")
        refreshNotification()

        val connId = connIdCounter.incrementAndGet()
        val url = URL(config.url)
        val conn = url.openConnection() as HttpURLConnection
        connection = conn

        Log.i(TAG, "SSE connect START connId=$connId configGen=${config.generation}")

        try {
            if (readerCoordinator.hasPendingReconnect()) return
            readStream(conn, connId, config)
        } finally {
            conn.disconnect()
            if (connection === conn) {
                connection = null
            }
            Log.i(TAG, "SSE connect DISCONNECT connId=$connId")
        }
    }

    @Throws(IOException::class)
    private fun readStream(conn: HttpURLConnection, connId: Long, config: SseConnectionConfig) {
        conn.setRequestProperty("Accept", "text/event-stream")
        conn.setRequestProperty("Cache-Control", "no-cache")

        val auth = config.authHeader
        if (auth != null) {
            conn.setRequestProperty("Authorization", auth)
        }

        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.connect()

        val status = conn.responseCode
        if (status == 401 || status == 403) {
            // Auth failure: stop reading. Delivery needs fresh credentials before it
            // can resume; the stored config is left in place.
            Log.w(TAG, "SSE auth failed (status $status) — stopping service for re-registration")
            stateManager.recordErrorKind(if (status == 403) ErrorKind.HTTP_403 else ErrorKind.HTTP_401)
            stateManager.transition(SseState.FAILED_AUTH, "auth-failed", detail = "http $status")
            shouldRun.set(false)
            return
        }
        if (status in 400..499) {
            stateManager.recordErrorKind(ErrorKind.HTTP_4XX)
            throw RuntimeException("http_4xx $status")
        }
        if (status in 500..599) {
            stateManager.recordErrorKind(ErrorKind.HTTP_5XX)
            throw RuntimeException("http_5xx $status")
        }
        if (status != 200) {
            throw RuntimeException("http $status")
        }

        // Only a 200 response resets backoff and starts the silence clock.
        backoffMs = INITIAL_BACKOFF_MS
        lastByteAt.set(System.currentTimeMillis())
        stateManager.transition(SseState.CONNECTED, "connect-ok", detail = "http 200")
        refreshNotification()
        Log.i(TAG, "SSE connected connId=$connId")

        PushReconciler.reconcile(this)

        // Parses server-sent-event lines. event sets the name, data lines are joined with
        // newlines, lines starting with a colon are comments, other fields are ignored, and a
        // blank line dispatches. For example, the lines data: a, data: b and a blank line dispatch
        // "a\nb". A blank line with no data dispatches nothing and leaves the event name set.
        val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
        var eventName = ""
        var dataBuffer = StringBuilder()

        while (shouldRun.get()) {
            // A null readLine means the server closed the stream, so the method returns normally
            // and the loop records STREAM_CLOSED.
            val line = reader.readLine() ?: break

            // Every line counts as liveness, including comment heartbeats.
            lastByteAt.set(System.currentTimeMillis())

            when {
                line.startsWith("event:") -> {
                    eventName = line.removePrefix("event:").trim()
                }
                line.startsWith("data:") -> {
                    if (dataBuffer.isNotEmpty()) dataBuffer.append("\n")
                    dataBuffer.append(line.removePrefix("data:").trim())
                }
                line.startsWith(":") -> {}
                line.isEmpty() -> {
                    if (dataBuffer.isNotEmpty()) {
                        onSSEMessage(eventName, dataBuffer.toString())
                        dataBuffer = StringBuilder()
                        eventName = ""
                    }
                }
            }
        }
    }

    /**
     * The SSE event name is ignored; the JSON "event" field decides instead. Open and keepalive
     * frames are dropped, and a non-empty "message" is shown with "time" converted from seconds to
     * milliseconds, for example 5 becomes 5000. Non-JSON data, or JSON without a message, is shown
     * raw.
     */
    private fun onSSEMessage(_event: String, data: String) {
        try {
            val parsed = JSONObject(data)
            val wggEvent = parsed.optString("event", "")
            val kind = when (wggEvent) {
                "open" -> "open"; "keepalive" -> "keepalive"; "message" -> "message"; else -> "other"
            }
            Log.d(TAG, "SSE frame kind=$kind chars=${data.length}")
            if (wggEvent == "open" || wggEvent == "keepalive") return

            val message = parsed.optString("message", "")
            if (message.isNotEmpty()) {
                val time = parsed.optLong("time", 0L)
                PushDisplay.displayPush(this, message, if (time > 0) time * 1000 else null)
                return
            }
        } catch (_: Exception) {}
        PushDisplay.displayPush(this, data)
    }

    /**
     * Passes the payload to CallKitModule if its instance exists; errors are swallowed.
     */
    override fun emitToJs(payload: String, callingSessionGeneration: String?) {
        try {
            CallKitModule.instance?.emitMessage(payload, callingSessionGeneration)
        } catch (_: Exception) { }
    }

    /**
     * Stores credentials first and marks the service active with its URL only after that succeeds,
     * so a boot restart never finds an active flag without credentials. This write is
     * asynchronous, unlike the commits in the companion.
     */
    private fun persistConfig(config: SseConnectionConfig) {
        val credentialsPersisted = PushStore.storePushCredentials(
            this, config.authHeader, config.apiBaseUrl, config.deviceId,
        )
        if (!credentialsPersisted) {
            // Don't mark active-on-boot without stored credentials.
            Log.w(TAG, "persistConfig: credential write failed — not marking active-on-boot")
            return
        }
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_URL, config.url)
            .putBoolean(PREF_ACTIVE, true)
            .apply()
    }

    /**
     * Same keys as clearActiveOnBoot, except the session generation is left unchanged and the
     * write is asynchronous.
     */
    private fun clearConfig() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_ACTIVE, false)
            .remove(PREF_URL)
            .remove(PREF_STOPPED_BY_SWIPE)
            .apply()
        PushStore.clearPushCredentials(this)
    }

    /**
     * Posts under NOTIFICATION_ID, replacing the foreground notification in place.
     */
    private fun refreshNotification() {
        if (shuttingDown) return
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, buildNotification(stateManager.snapshot()))
        } catch (e: Exception) {
            Log.w(TAG, "refreshNotification failed", e)
        }
    }

    /**
     * Keeps an in-memory config if present; otherwise rebuilds one from the stored URL and
     * credentials. It returns false only when no URL is stored.
     */
    private fun ensureStoredConfigLoaded(): Boolean {
        if (readerCoordinator.configSnapshot() != null) {
            return true
        }

        val storedUrl = getStoredUrl(this) ?: return false

        readerCoordinator.updateConfig(
            url = storedUrl,
            authHeader = PushStore.getAuthHeader(this),
            apiBaseUrl = PushStore.getApiBaseUrl(this),
            deviceId = PushStore.getCallDeviceId(this),
        )
        stateManager.setTopicFromUrl(storedUrl)
        return true
    }

    /**
     * Sets the same flags as ACTION_STOP but does not call stopSelf or remove the foreground
     * notification.
     */
    private fun beginIntentionalShutdown() {
        intentionalShutdown = true
        shuttingDown = true
        shouldRun.set(false)
        readerCoordinator.stop()
        connection?.disconnect()
    }

    /** Randomises the delay by ±50% of the base step, floored at 250ms. */
    private fun jitter(baseMs: Long): Long {
        val half = baseMs / 2
        // For example, base 1000 gives half 500 and a random term from 0 to 999, so the result is
        // between 500 and 1499 ms.
        val random = baseMs + ((Math.random() * baseMs).toLong() - half)
        return random.coerceAtLeast(250)
    }

    /**
     * Exception types are checked before message text. A timeout is recognised only by its
     * wording, and the http_4xx and http_5xx prefixes match the messages thrown in readStream.
     */
    private fun classifyError(e: Throwable): ErrorKind {
        val msg = (e.message ?: "").lowercase()
        return when {
            e is UnknownHostException -> ErrorKind.DNS
            e is SSLException -> ErrorKind.SSL
            msg.contains("timeout") || msg.contains("timed out") -> ErrorKind.TIMEOUT
            msg.startsWith("http_4xx") -> ErrorKind.HTTP_4XX
            msg.startsWith("http_5xx") -> ErrorKind.HTTP_5XX
            else -> ErrorKind.UNKNOWN
        }
    }

    /**
     * Creates the lock once. Each acquire has a timeout capped at 60 s, so a 300 s backoff keeps
     * the device awake for only the first minute.
     */
    private fun acquireWakeLock(plannedMs: Long) {
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dorbeza:sse-reconnect")
        }
        wakeLock?.acquire(plannedMs.coerceAtMost(60_000L))
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) it.release()
        }
    }

    /**
     * Listens for internet-capable networks. onAvailable reconnects unless the stream is CONNECTED
     * and a line arrived within the keepalive timeout. onLost marks the state OFFLINE and
     * disconnects; the reader's failed read then follows the loop's normal error path.
     */
    private fun registerNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val snap = stateManager.snapshot()
                val lastSeen = lastByteAt.get()
                if (snap.state == SseState.CONNECTED && lastSeen != 0L &&
                    (System.currentTimeMillis() - lastSeen) < KEEPALIVE_TIMEOUT_MS) {
                    Log.d(TAG, "Network available; stream healthy → no reconnect")
                    return
                }
                Log.d(TAG, "Network available (state=${snap.state}), triggering reconnect")
                triggerReconnectNow(SseReconnectSource.NETWORK_AVAILABLE)
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                stateManager.recordErrorKind(ErrorKind.NETWORK_LOST)
                stateManager.transition(SseState.OFFLINE, "network-lost")
                connection?.disconnect()
            }
        }
        cm.registerNetworkCallback(request, connectivityCallback!!)
    }

    private fun unregisterNetworkCallback() {
        connectivityCallback?.let {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        connectivityCallback = null
    }

    /**
     * Fixed-delay scheduling waits 15 s after each check finishes; the first check runs 15 s after
     * creation.
     */
    private fun startWatchdog() {
        if (watchdog != null) return
        watchdog = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "wigg-sse-watchdog").apply { isDaemon = true }
        }
        watchdogTask = watchdog?.scheduleWithFixedDelay({
            checkKeepalive()
        }, WATCHDOG_INTERVAL_MS, WATCHDOG_INTERVAL_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /**
     * Cancels without interrupting a running check, then shuts down the executor.
     */
    private fun stopWatchdog() {
        watchdogTask?.cancel(false)
        watchdog?.shutdownNow()
        watchdog = null
        watchdogTask = null
    }

    private fun checkKeepalive() {
        val snap = stateManager.snapshot()
        val now = System.currentTimeMillis()

        val workerThreads = java.lang.Thread.getAllStackTraces().keys
            .count { it.name == "wigg-sse-listener" && it.isAlive }
        val readerClaims = if (readerCoordinator.hasReader()) 1 else 0
        val pm = getSystemService(POWER_SERVICE) as? PowerManager
        val batteryExempt = pm?.isIgnoringBatteryOptimizations(packageName) ?: false
        Log.i(TAG, buildString {
            append("census")
            append(" readerClaims=").append(readerClaims)
            append(" workerThreads=").append(workerThreads)
            append(" state=").append(snap.state)
            // Long.MIN_VALUE means no retry is scheduled, and -1 means the service has never
            // connected.
            append(" nextRetryInMs=").append(snap.nextRetryAt?.minus(now) ?: Long.MIN_VALUE)
            append(" lastConnAgoMs=").append(snap.lastConnectedAt?.let { (now - it) } ?: -1L)
            append(" attempt=").append(snap.attemptCount)
            append(" batteryExempt=").append(batteryExempt)
        })

        if (SseZeroReaderRecoveryPolicy.shouldRecover(
                state = snap.state,
                readerCount = readerClaims,
                shouldRun = shouldRun.get(),
                stateEnteredAt = stateEnteredAt,
                nextRetryAt = snap.nextRetryAt,
                lastByteAt = lastByteAt.get(),
                now = now,
                connectStallTimeoutMs = CONNECT_STALL_TIMEOUT_MS,
                keepaliveTimeoutMs = KEEPALIVE_TIMEOUT_MS,
            )
        ) {
            Log.w(TAG, "No SSE reader in recoverable state ${snap.state}; scheduling bounded recovery")
            triggerReconnectNow(SseReconnectSource.ZERO_READER)
            return
        }

        if (snap.state == SseState.CONNECTING && stateEnteredAt != 0L) {
            val stallMs = System.currentTimeMillis() - stateEnteredAt
            if (stallMs >= CONNECT_STALL_TIMEOUT_MS) {
                Log.w(TAG, "SSE stuck in CONNECTING for ${stallMs / 1000}s → forcing reconnect")
                triggerReconnectNow(SseReconnectSource.CONNECT_STALL)
            }
        } else if (snap.state == SseState.CONNECTED) {
            val lastSeen = lastByteAt.get()
            if (lastSeen != 0L) {
                val silenceMs = System.currentTimeMillis() - lastSeen
                if (silenceMs >= KEEPALIVE_TIMEOUT_MS) {
                    stateManager.recordErrorKind(ErrorKind.KEEPALIVE_MISSED)
                    stateManager.transition(
                        SseState.DEGRADED, "keepalive-missed",
                        detail = "${silenceMs / 1000}s",
                    )
                    connection?.disconnect()
                }
            }
        }
    }

    /**
     * Posts a dismissible status notification on a different channel from the ongoing one; tapping
     * it opens the app's launch activity. Errors are only logged.
     */
    private fun postSwipeStoppedNotification() {
        try {
            PushStore.ensureNotificationChannels(this)
            val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code STOPPED_NOTIFICATION_ID differs from the 0 used in buildNotification, so
            // the two content PendingIntents stay distinct.
            val pendingIntent = PendingIntent.getActivity(
                this,
                STOPPED_NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val body = getString(R.string.notif_swipe_stopped_body)
            val builder = NotificationCompat
                .Builder(this, "dorbeza_system")
                .setContentTitle(getString(R.string.notif_swipe_stopped_title))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            val notification = NotificationUtils.applyNotificationIcon(builder, this)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .build()
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(STOPPED_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "swipe-stopped notification failed", e)
        }
    }

    /**
     * Builds the ongoing notification from a snapshot. In FAILED_AUTH, the launch intent carries
     * the repair extras, and FLAG_UPDATE_CURRENT swaps the extras on each rebuild. The Retry
     * action, a service PendingIntent with request code 1, appears in every state except CONNECTED
     * and FAILED_AUTH.
     */
    private fun buildNotification(snap: ServiceSnapshot): Notification {
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (snap.state == SseState.FAILED_AUTH) {
                putExtra("ca.dorbeza.extra.WAKE_TYPE", "realtime_delivery_repair")
                putExtra("ca.dorbeza.extra.NOTIFICATION_ID", "realtime-delivery-repair")
            }
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val statusText = when (snap.state) {
            SseState.CONNECTED -> getString(R.string.notif_connected)
            SseState.CONNECTING -> getString(R.string.notif_connecting)
            SseState.BACKOFF -> getString(R.string.notif_backoff)
            SseState.DEGRADED -> getString(R.string.notif_degraded)
            SseState.OFFLINE -> getString(R.string.notif_offline)
            SseState.FAILED_AUTH -> getString(R.string.notif_failed_auth)
            SseState.STOPPED -> getString(R.string.notif_stopped)
        }

        val reconnectIntent = Intent(this, WiggForegroundSSEService::class.java).apply {
            action = ACTION_FORCE_RECONNECT
        }
        val reconnectPending = PendingIntent.getService(
            this, 1, reconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // PRIORITY_LOW applies where channels do not, and the channel itself is IMPORTANCE_LOW.
        val builder = NotificationUtils.applyNotificationIcon(NotificationCompat.Builder(this, CHANNEL_ID), this)
            .setContentTitle(statusText)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)

        when (snap.state) {
            SseState.CONNECTING, SseState.BACKOFF, SseState.DEGRADED, SseState.OFFLINE, SseState.STOPPED -> {
                builder.addAction(0, getString(R.string.notif_action_retry), reconnectPending)
            }
            else -> {}
        }

        return builder.build()
    }

    /**
     * Registers the low-importance, badge-free channel the ongoing notification needs before
     * startForeground.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_background),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notif_channel_description)
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }
}
