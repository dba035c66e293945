/* Stand-in for React Native's default new-architecture entry point and activity delegate. */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

    /**
     * Always true in this stub; React Native sets it when loading.
     */
    @JvmStatic
    val fabricEnabled: Boolean
        get() = true
}

open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
