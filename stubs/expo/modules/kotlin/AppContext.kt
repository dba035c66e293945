/* Stand-in for Expo's AppContext: what a module sees of the app and the host. */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.interfaces.permissions.Permissions

class AppContext internal constructor(
    context: Context,
    private val activityProvider: () -> Activity?,
) {
    /** The application context (React's ReactApplicationContext is one). */
    val reactContext: Context? = context.applicationContext

    /** The app's activity that is in front, if any. */
    val currentActivity: Activity?
        get() = activityProvider()

    val permissions: Permissions? = Permissions.Service(this)

    internal var viewEventSink: ((View, String, Any?) -> Unit)? = null

    /** A view of a module sends an event to its JavaScript listeners. */
    fun viewEvent(view: View, name: String, body: Any?) {
        viewEventSink?.invoke(view, name, body)
    }
}
