/*
 * Stand-in for Expo's host glue (expo-modules-core): the host factory, the modules package, the
 * lifecycle dispatcher and the activity delegate wrapper. ExpoReactHost is the module runtime: it
 * creates every module of the package list, builds its definition, and runs a function called by
 * name with the caller's values converted to the declared Kotlin types, settling a Promise with the
 * result or the rejection and passing module and view events to the listeners. There is no
 * JavaScript: whatever stands in for it (the start command, the tests) calls in here.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.view.View
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.ref.WeakReference
import kotlin.reflect.KClass
import kotlin.reflect.KType

/** The app's Expo modules, as the generated module list gives them. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ExpoReactHostFactory {
    @JvmStatic
    fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
        ExpoReactHost(context, packages)
}

object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: Application) {}

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

/** Wraps an activity's delegate as Expo does; calls go to the wrapped delegate. */
class ReactActivityDelegateWrapper(
    activity: Activity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: android.os.Bundle?) = delegate.onCreate(savedInstanceState)
}

class ArgumentException(message: String) : IllegalArgumentException(message)

class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
    private var activity: WeakReference<Activity>? = null
    val appContext = AppContext(context) { activity?.get() }

    /** Listeners for module events: module name, event name, body. */
    val eventListeners = mutableListOf<(String, String, Map<String, Any?>?) -> Unit>()

    /** Listeners for view events: the view, event name, body. */
    val viewEventListeners = mutableListOf<(View, String, Any?) -> Unit>()

    private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

    init {
        appContext.viewEventSink = { view, name, body -> viewEventListeners.toList().forEach { it(view, name, body) } }
        for (cls in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }) {
            val module = cls.getDeclaredConstructor().newInstance()
            var moduleName = cls.simpleName
            module.attach(appContext) { event, body -> eventListeners.toList().forEach { it(moduleName, event, body) } }
            val definition = module.definition()
            moduleName = definition.name
            modules[moduleName] = module to definition
            definition.onCreate.forEach { it() }
        }
    }

    val moduleNames: List<String> get() = modules.keys.toList()

    fun definition(module: String): ModuleDefinitionData =
        modules[module]?.second ?: throw ArgumentException("No native module named '$module'")

    /**
     * Calls [function] of [module] with the JavaScript values [args] (String, Number, Boolean,
     * null, List, Map). The promise gets the function's result, or a rejection with a code.
     */
    fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
        val fn = definition(module).functions[function]
        if (fn == null) {
            promise.reject("ERR_FUNCTION_NOT_FOUND", "Function '$function' of module '$module' not found", null)
            return
        }
        val takesPromise = fn.argTypes.lastOrNull()?.classifier == Promise::class
        val expected = if (takesPromise) fn.argTypes.size - 1 else fn.argTypes.size
        val converted = try {
            if (args.size != expected) {
                throw ArgumentException("$module.$function takes $expected arguments, received ${args.size}")
            }
            fn.argTypes.take(expected).mapIndexed { i, type -> convert(args[i], type, "argument ${i + 1}") }
        } catch (e: ArgumentException) {
            promise.reject("ERR_ARGUMENT_CAST", e.message, e)
            return
        }
        try {
            if (takesPromise) {
                fn.body((converted + promise).toTypedArray())
            } else {
                promise.resolve(normalize(fn.body(converted.toTypedArray())))
            }
        } catch (e: Throwable) {
            promise.reject("ERR_FUNCTION_CALL", "Call to '$module.$function' has been rejected: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }

    private fun viewDefinition(module: String) =
        definition(module).view ?: throw ArgumentException("Module '$module' has no view")

    /** Makes a module's view and sets its props by name. */
    fun createView(module: String, context: Context): View = viewDefinition(module).create(context, appContext)

    @Suppress("UNCHECKED_CAST")
    fun setViewProp(module: String, view: View, prop: String, value: Any?) {
        val (type, setter) = viewDefinition(module).props[prop] ?: throw ArgumentException("View of '$module' has no prop '$prop'")
        (setter as (View, Any?) -> Unit)(view, convert(value, type, "prop $prop"))
    }

    override fun onHostResume(activity: Activity) {
        this.activity = WeakReference(activity)
        modules.values.forEach { (_, d) -> d.onActivityEntersForeground.forEach { it() } }
    }

    override fun onHostPause(activity: Activity) {}

    override fun onHostDestroy(activity: Activity) {
        if (this.activity?.get() === activity) this.activity = null
    }

    /** Ends every module (the host is torn down). */
    fun destroy() {
        modules.values.forEach { (_, d) -> d.onDestroy.forEach { it() } }
    }

    private fun convert(value: Any?, type: KType, what: String): Any? {
        if (value == null) {
            if (type.isMarkedNullable || type.classifier == Any::class) return null
            throw ArgumentException("Cannot cast null for $what to non-null ${type}")
        }
        fun fail(): Nothing = throw ArgumentException("Cannot cast '$value' for $what to $type")
        return when (type.classifier as? KClass<*>) {
            String::class -> value as? String ?: fail()
            Int::class -> (value as? Number)?.toInt() ?: fail()
            Long::class -> (value as? Number)?.toLong() ?: fail()
            Double::class -> (value as? Number)?.toDouble() ?: fail()
            Float::class -> (value as? Number)?.toFloat() ?: fail()
            Boolean::class -> value as? Boolean ?: fail()
            List::class -> (value as? List<*> ?: fail()).let { list ->
                val element = type.arguments.firstOrNull()?.type
                if (element == null) list else list.map { convert(it, element, what) }
            }
            Map::class -> (value as? Map<*, *> ?: fail()).let { map ->
                val element = type.arguments.getOrNull(1)?.type
                if (element == null) map else map.mapValues { convert(it.value, element, what) }
            }
            else -> value
        }
    }

    /** Values the bridge carries back: arrays become lists. */
    private fun normalize(value: Any?): Any? = when (value) {
        is Unit -> null
        is ByteArray -> value.map { it.toInt() and 0xff }
        is Array<*> -> value.toList()
        else -> value
    }
}
