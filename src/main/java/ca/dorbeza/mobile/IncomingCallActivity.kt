/*
 * Shows the React Native "IncomingCall" screen over the lock screen for an incoming or answered
 * inbound call, and closes it once that call stops being current. Every decision reads the launch
 * intent's extras: call id, session generation, launch kind and call UUID. onCreate checks them
 * against IncomingCallManager, CallingSession and VoiceConnectionService before anything is
 * shown. The dismiss receiver matches its broadcast against the same extras before it finishes the
 * activity.
 * Between onStart and onStop the visible call id is reported to IncomingCallManager, and onStop
 * asks IncomingCallManager to dismiss the call unless the activity is only being recreated.
 */
package ca.dorbeza.mobile

import app.call.CallingSession
import app.call.IncomingCallManager

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

import io.wazo.callkeep.VoiceConnectionService

class IncomingCallActivity : ReactActivity() {

    /**
     * True only between onStart and onStop; onNewIntent reads it so that a new call id is reported
     * only while the screen is visible.
     */
    private var started = false

    /**
     * A broadcast with no call id closes the screen unconditionally. A broadcast with a call id
     * closes it only if both the id and the session generation equal the activity's, so a
     * dismissal for another session of the same call is ignored. Example: current "a"/"2" and
     * broadcast "a"/"1" keeps the screen open.
     */
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val incomingCallId = intent?.getStringExtra("ca.dorbeza.mobile.CALL_ID")
            val callSessionGeneration = intent?.getStringExtra("ca.dorbeza.mobile.CALL_SESSION_GENERATION")

            if (incomingCallId != null) {
                // The qualifier is needed because the receiver's own intent parameter shadows the
                // activity's intent.
                val currentCallId = this@IncomingCallActivity
                    .intent?.getStringExtra("callId")
                if (currentCallId != incomingCallId) return
                val currentGeneration = this@IncomingCallActivity
                    .intent?.getStringExtra("ca.dorbeza.mobile.CALL_SESSION_GENERATION")
                if (currentGeneration != callSessionGeneration) {
                    return
                }
            }

            this@IncomingCallActivity.finish()
        }
    }

    /**
     * Returns null for any launch kind other than "incoming", so active inbound launches report no
     * visible incoming call.
     */
    private fun getIncomingCallId(): String? =
        intent
            ?.takeIf { it.getStringExtra("ca.dorbeza.mobile.CALL_LAUNCH_KIND") == "incoming" }
            ?.getStringExtra("callId")

    private fun isActiveInboundLaunch(launch: Intent?): Boolean =
        launch?.getStringExtra("ca.dorbeza.mobile.CALL_LAUNCH_KIND") == "active_inbound"

    /**
     * Any missing extra returns false, and so does a generation that differs from the one
     * CallingSession holds now; only then is VoiceConnectionService asked about the UUID.
     */
    private fun isLiveAnsweredInbound(launch: Intent): Boolean {
        val callUuid = launch.getStringExtra("ca.dorbeza.mobile.CALL_UUID") ?: return false
        val callSessionGeneration = launch.getStringExtra("ca.dorbeza.mobile.CALL_SESSION_GENERATION")
            ?: return false
        if (CallingSession.getActiveGeneration(this) != callSessionGeneration) return false
        return VoiceConnectionService.isLiveAnsweredIncomingCall(callUuid)
    }

    /**
     * A null intent or an unknown launch kind falls through to the true branch; only "incoming"
     * launches are checked with IncomingCallManager.
     */
    private fun isLaunchAllowed(launch: Intent?): Boolean {
        val launchKind = launch?.getStringExtra("ca.dorbeza.mobile.CALL_LAUNCH_KIND")
        if (launch != null && launchKind == "active_inbound") {
            return isLiveAnsweredInbound(launch)
        }
        if (launchKind != "incoming") return true
        return IncomingCallManager.isIncomingCallCurrent(
            this,
            launch?.getStringExtra("callId"),
            launch?.getStringExtra("ca.dorbeza.mobile.CALL_SESSION_GENERATION")
        )
    }

    private fun isDeviceLocked(): Boolean =
        (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * Returns quietly if the package has no launch intent; failures from startActivity are
     * ignored.
     */
    private fun relaunchApp() {
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        try {
            startActivity(launch)
        } catch (_: Exception) {}
    }

    /**
     * The only change from the default delegate is the "launchKind" launch option, which the JS
     * root receives. It is copied from the intent when the options are built.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegateWrapper(
        this,
        true,
        object : DefaultReactActivityDelegate(
            this,
            getMainComponentName(),
            DefaultNewArchitectureEntryPoint.fabricEnabled
        ) {
            override fun getLaunchOptions(): Bundle = Bundle().apply {
                putString("launchKind", intent?.getStringExtra("ca.dorbeza.mobile.CALL_LAUNCH_KIND"))
            }
        }
    )

    override fun getMainComponentName(): String = "IncomingCall"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and window setup come before super.onCreate so that the first frame uses them.
        setTheme(R.style.IncomingCallTheme)

        // Set background to purple
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#581c87")))

        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use the activity methods; older versions use the deprecated window
            // flags.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keep the call UI out of screenshots and the recents preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Watch for dismissal broadcasts
        ContextCompat.registerReceiver(
            this,
            dismissReceiver,
            IntentFilter("ca.dorbeza.mobile.DISMISS_INCOMING_CALL"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // A recreated activity (non-null saved state) skips the check; a fresh launch must pass
        // isLaunchAllowed.
        val launchAllowed = savedInstanceState != null || isLaunchAllowed(intent)
        val activeInboundResume = isActiveInboundLaunch(intent)
        // An accepted incoming-call launch clears the incoming-call notification;
        // an active inbound resume leaves notifications alone.
        if (launchAllowed && !activeInboundResume) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(IncomingCallManager.NOTIFICATION_ID)
        }

        // Passing null means no saved state is restored, even on recreation.
        super.onCreate(null)

        // super.onCreate must run before finish, because an activity that skips it throws.
        if (!launchAllowed) {
            finish()
            return
        }

        // When unlocked, a fresh active inbound launch hands off to the full app and closes. When
        // locked, the screen stays so it shows over the keyguard.
        if (savedInstanceState == null && activeInboundResume && !isDeviceLocked()) {
            relaunchApp()
            finish()
        }
    }

    override fun onDestroy() {
        try {
            // Throws IllegalArgumentException if the receiver is not registered; that case is
            // ignored.
            unregisterReceiver(dismissReceiver)
        } catch (_: IllegalArgumentException) {}
        super.onDestroy()
    }

    // A new intent re-launches this activity. Update the intent we return
    // from getIntent() and report the incoming call id again.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Active inbound intents never replace the stored intent. The call id and generation read
        // by the receiver and by onStop therefore stay unchanged.
        if (isActiveInboundLaunch(intent)) {
            // An active inbound resume only brings the app forward when the device is unlocked.
            if (isLaunchAllowed(intent) && !isDeviceLocked()) relaunchApp()
            return
        }
        // From here on, getIntent() returns the new launch, so getIncomingCallId, the receiver and
        // onStop use the new call's extras.
        setIntent(intent)
        if (started) {
            IncomingCallManager.notifyIncomingCallVisible(getIncomingCallId())
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        IncomingCallManager.notifyIncomingCallVisible(getIncomingCallId())
    }

    override fun onStop() {
        super.onStop()
        started = false
        IncomingCallManager.setVisibleIncomingCallId(null)
        // Dismiss the incoming call unless the activity is only being recreated
        // for a configuration change.
        val keepSessionAlive = isChangingConfigurations
        if (!keepSessionAlive) {
            // Runs for any launch kind, but only when both the call id and the generation are
            // present; otherwise nothing is sent.
            val launchId = intent?.getStringExtra("callId")
            val callSessionGeneration = intent
                ?.getStringExtra("ca.dorbeza.mobile.CALL_SESSION_GENERATION")
            if (launchId != null && callSessionGeneration != null) {
                IncomingCallManager.dismissIncomingCall(this, launchId, callSessionGeneration)
            }
        }
    }
}
