/*
 * Bridges JavaScript to UnifiedPush distributor registration and to the foreground SSE service
 * through async functions that resolve or reject a promise. Each context-dependent call first
 * reads appContext.reactContext: queries resolve a fallback value (false, null or true) when it is
 * missing, and most state-changing calls reject with ERR_NO_CONTEXT. The service is controlled by
 * intents that carry either extras or an action string, and its state is read through static
 * helpers on WiggForegroundSSEService. The companion field holds the module that was constructed
 * last, and the emit methods at the bottom send registration events through a module instance.
 */
package ca.dorbeza.mobile.unifiedpush

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.unifiedpush.android.connector.UnifiedPush

class ExpoUnifiedPushModule : Module() {
    companion object {
        /**
         * Set in init to the most recently constructed module, so a later module replaces an
         * earlier one; nothing in this class resets it to null.
         */
        var instance: ExpoUnifiedPushModule? = null
    }

    init {
        instance = this
    }

    override fun definition() = ModuleDefinition {
        Name("ExpoUnifiedPush")

        // Only onNewEndpoint, onRegistrationFailed and onUnregistered are sent by this class's own
        // methods, and any event name passed to sendEvent has to be declared here.
        Events("onNewEndpoint", "onUnregistered", "onRegistrationFailed", "onForegroundSSEStatus", "onServiceState")

        // Return true when a UnifiedPush distributor is installed
        AsyncFunction("isDistributorAvailable") { promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.resolve(false); return@AsyncFunction }
            val distributors = UnifiedPush.getDistributors(ctx)
            // Resolves true when at least one distributor is installed, whether or not one has
            // been saved.
            promise.resolve(distributors.isNotEmpty())
        }

        // Return the saved distributor package name, or null
        AsyncFunction("getDistributor") { promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.resolve(null); return@AsyncFunction }
            // ifEmpty turns an empty saved name into null, so JavaScript gets a single "no
            // distributor" value.
            promise.resolve(UnifiedPush.getSavedDistributor(ctx)?.ifEmpty { null })
        }

        // Auto-select the first available distributor and register the given instance
        AsyncFunction("register") { browserId: String, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            try {
                val distributors = UnifiedPush.getDistributors(ctx)
                // Always picks distributors[0] and overwrites any previously saved choice. The
                // save has to come before registerApp so that registration goes to that
                // distributor. When none is installed, nothing is registered but the promise still
                // resolves null, so callers need isDistributorAvailable to tell the two cases
                // apart.
                if (distributors.isNotEmpty()) {
                    UnifiedPush.saveDistributor(ctx, distributors[0])
                    UnifiedPush.registerApp(ctx, browserId)
                }
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_REGISTER", e.message, e)
            }
        }

        // Tear down the distributor registration for the given instance
        AsyncFunction("unregister") { browserId: String, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            try {
                // The same browserId passed to register must be used here to remove that instance.
                UnifiedPush.unregisterApp(ctx, browserId)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_UNREGISTER", e.message, e)
            }
        }

        OnActivityEntersForeground {
            // Runs on every activity foreground entry and silently does nothing without a context.
            val ctx = appContext.reactContext ?: return@OnActivityEntersForeground
            WiggForegroundSSEService.resumeAfterSwipeStop(ctx)
        }

        // Synchronous Function, so a missing context throws directly instead of rejecting a
        // promise; the returned generation is what startForegroundSSE expects as
        // sessionGeneration.
        Function("captureForegroundSSESessionGeneration") {
            val ctx = appContext.reactContext ?: throw IllegalStateException("React context not available")
            WiggForegroundSSEService.currentSessionGeneration(ctx)
        }

        AsyncFunction("startForegroundSSE") { url: String, authHeader: String?, apiBaseUrl: String?, deviceId: String?, sessionGeneration: Long, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            try {
                val intent = Intent(ctx, WiggForegroundSSEService::class.java)
                intent.putExtra("url", url)
                // Null and empty strings are both left out, so the service sees a missing extra
                // rather than "".
                if (!authHeader.isNullOrEmpty()) intent.putExtra("authHeader", authHeader)
                if (!apiBaseUrl.isNullOrEmpty()) intent.putExtra("apiBaseUrl", apiBaseUrl)
                if (!deviceId.isNullOrEmpty()) intent.putExtra("deviceId", deviceId)
                intent.putExtra("userStart", true)
                intent.putExtra("sessionGeneration", sessionGeneration)
                // startForegroundService is used because newer Android versions restrict plain
                // startService from the background; the service must then promote itself to the
                // foreground shortly after starting.
                ContextCompat.startForegroundService(ctx, intent)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_START_FOREGROUND", e.message, e)
            }
        }

        AsyncFunction("stopForegroundSSE") { promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            try {
                // These three steps run before the STOP intent is sent, so they have already taken
                // effect even if starting the service then throws and the promise rejects.
                WiggForegroundSSEService.revokeReaderAuthorizationForLogout()
                WiggForegroundSSEService.clearActiveOnBoot(ctx)
                WiggServiceWatchdog.cancel(ctx)
                val intent = Intent(ctx, WiggForegroundSSEService::class.java)
                intent.action = "STOP"
                // STOP goes through startForegroundService like a start, so the service receives
                // it as a normal start command carrying this action.
                ContextCompat.startForegroundService(ctx, intent)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_STOP_FOREGROUND", e.message, e)
            }
        }

        AsyncFunction("forceReconnectForegroundSSE") { promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            try {
                val intent = Intent(ctx, WiggForegroundSSEService::class.java)
                intent.action = "FORCE_RECONNECT"
                ContextCompat.startForegroundService(ctx, intent)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_FORCE_RECONNECT", e.message, e)
            }
        }

        AsyncFunction("autoReconnectForegroundSSE") { promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            try {
                val intent = Intent(ctx, WiggForegroundSSEService::class.java)
                intent.action = "AUTO_RECONNECT"
                // Marks this reconnect as coming from JavaScript; FORCE_RECONNECT sends no such
                // extra.
                intent.putExtra("reconnectSource", "JS_FALLBACK")
                ContextCompat.startForegroundService(ctx, intent)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("ERR_AUTO_RECONNECT", e.message, e)
            }
        }

        // Needs no context because it reads static service state only.
        AsyncFunction("isForegroundSSERunning") { promise: Promise ->
            promise.resolve(WiggForegroundSSEService.isRunning())
        }

        // Returns the user's keep-alive-on-swipe preference (true when no context is available)
        AsyncFunction("getKeepAliveOnSwipe") { promise: Promise ->
            val ctx = appContext.reactContext
            // Falls back to true without a context, unlike the battery query, which falls back to
            // false.
            if (ctx == null) { promise.resolve(true); return@AsyncFunction }
            promise.resolve(WiggForegroundSSEService.isKeepAliveOnSwipe(ctx))
        }

        // Persist the keep-alive-on-swipe preference.
        AsyncFunction("setKeepAliveOnSwipe") { enabled: Boolean, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.reject("ERR_NO_CONTEXT", "React context not available", null); return@AsyncFunction }
            WiggForegroundSSEService.setKeepAliveOnSwipe(ctx, enabled)
            promise.resolve(null)
        }

        AsyncFunction("getForegroundSSEState") { promise: Promise ->
            val snap = WiggForegroundSSEService.snapshotForModule()
            val arr = WiggForegroundSSEService.transitionsForModule()
            // Each JSON transition becomes a map: optLong gives 0 and optString gives "" for
            // missing keys, and detail is added only when present. For example,
            // {"at":5,"kind":"k","state":"s"} becomes a three-entry map with no detail key.
            val transitions = (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                buildMap<String, Any> {
                    put("at", obj.optLong("at"))
                    put("kind", obj.optString("kind"))
                    put("state", obj.optString("state"))
                    if (obj.has("detail")) put("detail", obj.optString("detail"))
                }
            }
            // The copy is made mutable so transitions and isRunning can be added, and these
            // overwrite any snapshot keys with the same names.
            val result = snap.toMap().toMutableMap()
            result["transitions"] = transitions
            result["isRunning"] = WiggForegroundSSEService.isRunning()
            promise.resolve(result)
        }

        // Check if battery optimization is disabled for this app
        AsyncFunction("isIgnoringBatteryOptimizations") { promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null) { promise.resolve(false); return@AsyncFunction }
            // The safe cast means a missing or unexpected service makes the result false instead
            // of throwing.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            promise.resolve(pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false)
        }

        // Prompt user to disable battery optimization
        AsyncFunction("requestIgnoreBatteryOptimizations") { promise: Promise ->
            val ctx = appContext.reactContext
            // Resolves rather than rejects without a context, so callers cannot tell that no
            // prompt was shown.
            if (ctx == null) { promise.resolve(null); return@AsyncFunction }
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:${ctx.packageName}")
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                promise.resolve(null)
            } catch (e: Exception) {
                // If the per-app dialog cannot be started, this falls back to the general battery
                // optimization list. It rejects only when both fail, reporting the second error.
                try {
                    val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(settingsIntent)
                    promise.resolve(null)
                } catch (e2: Exception) {
                    promise.reject("ERR_REQUEST_BATTERY", e2.message, e2)
                }
            }
        }
    }

    fun emitNewEndpoint(endpoint: String) {
        // Payload is {endpoint}; the event name must match one declared in Events.
        sendEvent("onNewEndpoint", mapOf("endpoint" to endpoint))
    }

    fun emitRegistrationFailed(reason: String) {
        // Payload is {reason}, passed through unchanged.
        sendEvent("onRegistrationFailed", mapOf("reason" to reason))
    }

    fun emitUnregistered() {
        // Sends an empty payload, since the event itself is the whole signal.
        sendEvent("onUnregistered", emptyMap<String, String>())
    }
}
