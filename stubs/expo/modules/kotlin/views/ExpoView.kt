/*
 * Stand-in for Expo's native view base and its event dispatcher: an event property named like the
 * event sends its body to the host's view-event listeners.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KProperty

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)

fun interface ViewEventCallback<T> {
    operator fun invoke(body: T)
}

class EventDispatcher<T> {
    operator fun getValue(thisRef: ExpoView, property: KProperty<*>): ViewEventCallback<T> =
        ViewEventCallback { body -> thisRef.appContext.viewEvent(thisRef, property.name, body) }
}
