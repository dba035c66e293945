package ca.dorbeza.mobile.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.os.Process
import android.view.View
import app.call.PushStore
import ca.dorbeza.mobile.MainActivity
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Stands in for the JavaScript side and for the parts of Android that Robolectric only records:
 * starts the app as the launcher would, calls module functions through the Expo host, collects
 * events, and between steps idles the main looper and runs the services and activities the code
 * started.
 */
class JsHost {
    class Result(val value: Any?, val code: String?, val message: String?) {
        val rejected get() = code != null
        override fun toString() = if (rejected) "rejected $code: $message" else "resolved ${Json.write(value)}"
    }

    data class Event(val module: String, val name: String, val body: Any?)

    val app = RuntimeEnvironment.getApplication()
    val host: ExpoReactHost get() = (app as ReactApplication).reactHost as ExpoReactHost
    val events = mutableListOf<Event>()
    val services = mutableListOf<Service>()
    private val running = mutableListOf<ServiceController<out Service>>()
    lateinit var main: ActivityController<MainActivity>

    /** The person at the device: accepts (or cancels) a biometric prompt or permission dialog that opens. */
    var userAccepts = true
    private var answeredRequest: Any? = null

    /** MainApplication has run; the launcher opens MainActivity, which joins the host. */
    fun start(): JsHost {
        // The manifest's content providers start as on a device (Robolectric leaves them out).
        for (p in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider::class.java), p.authority)
        }
        // Each test is a new process, where Robolectric resets only Android's statics: the app's
        // notification channels are still to be made, the connector's binding to WiggPushService
        // starts unbound, and an unbind, also one left over from an earlier test, reports nothing
        // back, as on a device.
        PushStore::class.java.getDeclaredField("channelsCreated").apply { isAccessible = true }.set(null, false)
        Class.forName("org.unifiedpush.android.connector.internal.InternalPushServiceConnection").run {
            for ((name, value) in listOf("connected" to false, "binding" to false, "mService" to null)) {
                getDeclaredField(name).apply { isAccessible = true }.set(null, value)
            }
            (getDeclaredField("eventsQueue").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // The device's media decoder: Robolectric's player plays any sound it is handed, one second long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.eventListeners += { m, e, body -> events += Event(m, e, body) }
        host.viewEventListeners += { _, e, body -> events += Event("view", e, body) }
        return this
    }

    /** Calls `module.function(args)` and waits until its promise settles. */
    fun call(module: String, function: String, vararg args: Any?): Result {
        var result: Result? = null
        host.call(module, function, args.toList(), object : Promise {
            override fun resolve(value: Any?) {
                result = result ?: Result(value, null, null)
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                result = result ?: Result(null, code, message)
            }
        })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            pump()
            if (result == null) Thread.sleep(5)
        }
        return result ?: Result(null, "TIMEOUT", "$module.$function did not settle")
    }

    /** Plays Android's part until [done] holds (at most [timeoutMs]); says whether it does. */
    fun until(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            pump()
            Thread.sleep(5)
        }
        return done()
    }

    /** Renders [module]'s view with [props], as a JavaScript component would. */
    fun view(module: String, props: Map<String, Any?>): View {
        val view = host.createView(module, main.get())
        props.forEach { (prop, value) -> host.setViewProp(module, view, prop, value) }
        pump()
        return view
    }

    private fun answerPrompts() {
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            if (userAccepts) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        }
        val request = if (::main.isInitialized) shadowOf(main.get()).lastRequestedPermission else null
        if (request != null && request !== answeredRequest) {
            answeredRequest = request
            if (userAccepts) shadowOf(app).grantPermissions(*request.requestedPermissions)
        }
    }

    /** One round of Android's part: prompts answered, the main looper idled, started services and activities run. */
    fun pump() {
        answerPrompts()
        shadowOf(Looper.getMainLooper()).idle()
        answerPrompts()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Robolectric lists binds here too (by action); those reach the real service already.
            val component = intent.component ?: continue
            val cls = Class.forName(component.className).asSubclass(Service::class.java)
            // A start reaches the instance already running, as on a device.
            val live = running.firstOrNull { it.get().javaClass == cls }
            if (live != null) live.withIntent(intent).startCommand(0, services.size + 1) else {
                val controller = Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1)
                services += controller.get()
                running += controller
            }
        }
        // A service that stopped itself is destroyed.
        running.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { running -= it; it.destroy() }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val component = intent.component ?: continue
            val cls = Class.forName(component.className).asSubclass(Activity::class.java)
            Robolectric.buildActivity(cls, intent).setup()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The person presses home: MainActivity goes to the back and Android reports the process as cached. */
    fun home() {
        main.pause().stop()
        val info = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
    }

    /** Destroys the services still running (the process ends). */
    fun stopServices() {
        running.toList().forEach { running -= it; it.destroy() }
    }
}
