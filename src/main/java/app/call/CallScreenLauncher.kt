package app.call

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object CallScreenLauncher {

  /**
   * Open the app from the incoming-call screen. If the device is still locked,
   * ask Keyguard to dismiss itself first, then start the app only after the OS calls back.
   *
   * [callScreenClassName] is the class name of the call-screen activity that is allowed
   * to launch the app.
   */
  fun launch(
    activity: Activity?,
    resolve: (String) -> Unit,
    callScreenClassName: String = "ca.dorbeza.mobile.IncomingCallActivity",
    launchIntent: (Activity) -> Intent? = CallScreenLauncher::defaultLaunchIntent,
    sdkVersion: Int = Build.VERSION.SDK_INT
  ) {
    // Only proceed when the caller is the live, allowlisted call-screen activity.
    if (activity == null ||
      activity.javaClass.name != callScreenClassName ||
      activity.isFinishing ||
      activity.isDestroyed
    ) {
      resolve("unavailable")
      return
    }

    // requestDismissKeyguard needs API 26, so both the real and the passed-in SDK level must be at
    // least O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || sdkVersion < Build.VERSION_CODES.O) {
      resolve("unavailable")
      return
    }

    val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    if (!keyguardManager.isKeyguardLocked) {
      // Already unlocked: open the app directly, without a keyguard round trip.
      resolve(startAppIntent(activity, launchIntent))
      return
    }

    dismissKeyguardThenOpen(activity, keyguardManager, resolve, launchIntent)
  }

  /**
   * Start the app's launch intent and finish the call screen.
   * Returns "opened" on success, "error" otherwise.
   */
  private fun startAppIntent(activity: Activity, launchIntent: (Activity) -> Intent?): String {
    val intent = launchIntent(activity) ?: return "error"
    return try {
      // REORDER_TO_FRONT brings a running instance forward instead of stacking a new one.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      activity.startActivity(intent)
      // The call screen finishes only after startActivity succeeds. If it throws, the screen
      // stays.
      activity.finish()
      "opened"
    } catch (e: Exception) {
      android.util.Log.w("DemoPushCall", "open app from call screen refused: ${e.message}")
      "error"
    }
  }

  private fun dismissKeyguardThenOpen(
    activity: Activity,
    keyguardManager: KeyguardManager,
    resolve: (String) -> Unit,
    launchIntent: (Activity) -> Intent?
  ) {
    // A weak reference stops the pending callbacks from keeping a destroyed call screen alive.
    val activityRef = WeakReference(activity)
    val application = activity.application
    // Destroy, success, cancel, error and the request exception can all race. This flag lets
    // exactly one of them resolve.
    val handled = AtomicBoolean(false)
    // Deadline of this launch's unlock window; handed to the terminal completion so it
    // releases only its own window.
    val deadline = IncomingCallManager.openLaunchWindow()

    val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
      override fun onActivityDestroyed(destroyed: Activity) {
        if (destroyed === activityRef.get()) {
          finishHandoff(handled, this, deadline, resolve, application) {
            // The call screen died mid-handoff: resolve instead of waiting forever,
            // without starting the app.
            "error"
          }
        }
      }

      override fun onActivityPaused(activity: Activity) = Unit
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityResumed(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
    }
    // With no Application, the destroy watch is skipped and only the keyguard callbacks can
    // resolve.
    application?.registerActivityLifecycleCallbacks(lifecycleCallbacks)

    val dismissCallback = object : KeyguardManager.KeyguardDismissCallback() {
      override fun onDismissSucceeded() {
        finishHandoff(handled, lifecycleCallbacks, deadline, resolve, application) {
          // Dismissal can complete after the call screen has finished, so it is checked again
          // before launching.
          val liveActivity = activityRef.get()
          // Only open the app if the call screen is still alive.
          if (liveActivity == null || liveActivity.isFinishing || liveActivity.isDestroyed) {
            "error"
          } else {
            startAppIntent(liveActivity, launchIntent)
          }
        }
      }

      override fun onDismissCancelled() {
        finishHandoff(handled, lifecycleCallbacks, deadline, resolve, application) { "cancelled" }
      }

      override fun onDismissError() {
        finishHandoff(handled, lifecycleCallbacks, deadline, resolve, application) { "error" }
      }
    }

    try {
      keyguardManager.requestDismissKeyguard(activity, dismissCallback)
    } catch (e: Exception) {
      android.util.Log.w("DemoPushCall", "requestDismissKeyguard refused: ${e.message}")
      // If the request itself throws, the handoff still resolves once and releases its unlock
      // window.
      finishHandoff(handled, lifecycleCallbacks, deadline, resolve, application) {
        "error"
      }
    }
  }

  /**
   * Completes the handoff once: unregisters the lifecycle callbacks, releases the
   * unlock window and resolves with [result], or "error" if [result] throws.
   */
  private fun finishHandoff(
    handled: AtomicBoolean,
    callbacks: Application.ActivityLifecycleCallbacks,
    deadline: Long,
    resolve: (String) -> Unit,
    application: Application?,
    result: () -> String
  ) {
    // First completion wins; later callbacks are ignored.
    if (!handled.compareAndSet(false, true)) {
      return
    }
    // Callbacks are unregistered before the result runs, so no later destroy event is delivered.
    application?.unregisterActivityLifecycleCallbacks(callbacks)
    // Release this launch's keyguard-unlock window.
    IncomingCallManager.releaseLaunchWindow(deadline)
    // A throwing result becomes "error", so resolve is always called exactly once.
    val outcome = try {
      result()
    } catch (e: Exception) {
      android.util.Log.w("DemoPushCall", "unlock handoff failed: ${e.message}")
      "error"
    }
    resolve(outcome)
  }

  /** Default launcher: the standard launch intent for this package. */
  internal fun defaultLaunchIntent(activity: Activity): Intent? =
    activity.packageManager.getLaunchIntentForPackage(activity.packageName)

}
