package app.call

import android.content.Context
import app.bridge.ApiConnectionsFunction
import app.bridge.ResolveConnectionFunction
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The JavaScript side of the native calls and push pipeline: wakes reach JS through
 * [emitMessage]; JS sets the calling session, the push credentials and display settings, the
 * badge and the locked-screen calls level, and stops the ringtone or opens the app from the call
 * screen.
 */
class CallKitModule : Module() {

  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context not available")

  /** Sends a wake payload to JS with the calling-session generation it was checked against. */
  fun emitMessage(payload: String, callingSessionGeneration: String?) {
    sendEvent(
      "onMessage",
      mapOf("payload" to payload, "callingSessionGeneration" to callingSessionGeneration),
    )
  }

  override fun definition() = ModuleDefinition {
    Name("CallKit")

    Events("onMessage")

    OnCreate {
      instance = this@CallKitModule
    }

    Function("setAppVisible") { visible: Boolean ->
      SetAppVisibleHandler()(arrayOf(visible))
    }

    AsyncFunction("stopRingtone") { promise: Promise ->
      StopRingtonePromiseHandler()(emptyArray(), promise)
    }

    AsyncFunction("openAppFromCallScreen") { promise: Promise ->
      CallScreenLauncher.launch(appContext.currentActivity, PromiseResolveHandler(promise)::invoke)
    }

    Function("isApiConnectionResetEnabled") {
      ApiConnectionsFunction()(emptyArray())
    }

    AsyncFunction("resetApiConnections") { host: String, port: Int, promise: Promise ->
      ResolveConnectionFunction()(arrayOf(host, port), promise)
    }

    Function("setCallingSessionActive") { active: Boolean ->
      CallingSession.setActive(context, active)
    }

    Function("getCallingSessionGeneration") {
      CallingSession.getActiveGeneration(context)
    }

    AsyncFunction("storePushCredentials") { authHeader: String?, apiBaseUrl: String?, callDeviceId: String?, callingDeviceSecret: String? ->
      PushStore.storePushCredentials(context, authHeader, apiBaseUrl, callDeviceId, callingDeviceSecret)
    }

    AsyncFunction("storeNotificationDisplayKey") { privateKeyBase64: String ->
      PushStore.storeNotificationDisplayKey(context, privateKeyBase64)
    }

    AsyncFunction("storeContactNamesMap") { json: String ->
      PushStore.storeContactNamesMap(context, json)
    }

    Function("storeSuppressionPrefs") { json: String ->
      PushStore.storeSuppressionPrefs(context, json)
    }

    Function("setBadgeCount") { count: Int ->
      PushStore.setBadgeCount(context, count)
    }

    Function("getBadgeCount") {
      PushStore.getBadgeCount(context)
    }

    Function("cancelNotification") { notificationId: String ->
      PushStore.cancelNotification(context, notificationId)
    }

    Function("clearAllStoredData") {
      PushStore.clearAllStoredData(context)
    }

    Function("clearCallingDeviceSecret") {
      PushStore.clearCallingDeviceSecret(context)
    }

    Function("setLockedCallsLevel") { level: String ->
      LockedCallsStore.setLevel(context, level)
    }

    Function("getNativeCallEnds") {
      NativeCallEndLog.getCallEnds(context)
    }

    Function("postRichNotification") { notificationTag: String, title: String, body: String, channelId: String, silent: Boolean, routingJson: String ->
      PushDisplay.postRichNotification(context, notificationTag, title, body, channelId, silent, routingJson)
    }

    OnDestroy {
      ClearCallStateAction()()
      if (instance === this@CallKitModule) instance = null
    }
  }

  companion object {
    /** The live module, or null before the host creates it and after it ends. */
    @Volatile
    var instance: CallKitModule? = null
      private set
  }
}
