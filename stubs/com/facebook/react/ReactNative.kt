/*
 * Stand-in for React Native, the JavaScript host: only the members the app's files call. There is
 * no JavaScript engine; ReactHost carries the Expo module runtime (expo.modules.ExpoReactHost)
 * that a caller standing in for the JavaScript drives.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** A package of native modules handed to the host (PackageList). */
interface ReactPackage

interface ReactHost {
    /** An activity of the app came to the front (ReactActivity's delegate reports it). */
    fun onHostResume(activity: Activity)
    fun onHostPause(activity: Activity)
    fun onHostDestroy(activity: Activity)
}

interface ReactApplication {
    val reactHost: ReactHost
}

object ReactNativeApplicationEntryPoint {
    /** Loads the native libraries in a real app; here it only records that the load happened. */
    @JvmStatic
    fun loadReactNative(context: Context) {
        loaded = true
    }

    @Volatile
    var loaded = false
        private set
}

/** Joins an activity to the host: the host sees it resume, pause and end. */
open class ReactActivityDelegate(
    val activity: Activity,
    val mainComponentName: String?,
) {
    /** Initial properties the JavaScript root component would receive. */
    open fun getLaunchOptions(): Bundle? = null

    open val reactHost: ReactHost?
        get() = (activity.application as? ReactApplication)?.reactHost

    open fun onCreate(savedInstanceState: Bundle?) {
        startOptions = getLaunchOptions()
    }

    open fun onResume() { reactHost?.onHostResume(activity) }
    open fun onPause() { reactHost?.onHostPause(activity) }
    open fun onDestroy() { reactHost?.onHostDestroy(activity) }

    /** What the root component was given at start. */
    var startOptions: Bundle? = null
        private set
}

/** An activity that shows a JavaScript root component through its delegate. */
open class ReactActivity : FragmentActivity() {
    val reactDelegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

    protected open fun getMainComponentName(): String? = null

    protected open fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegate(this, getMainComponentName())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactDelegate.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        reactDelegate.onResume()
    }

    override fun onPause() {
        reactDelegate.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        reactDelegate.onDestroy()
        super.onDestroy()
    }
}
