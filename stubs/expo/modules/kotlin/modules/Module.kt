/*
 * Stand-in for Expo's module runtime (expo-modules-core): a module's definition built from the DSL
 * the app's modules use. The runtime that calls it is expo.modules.ExpoReactHost.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
    private var context: AppContext? = null
    internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

    val appContext: AppContext
        get() = context ?: throw IllegalStateException("The module is not attached to a host")

    /**
     * Expo's runtime gives a module its context by itself. In this stub the host has to call
     * attach first: until then appContext throws and sendEvent drops its events without any error.
     */
    fun attach(appContext: AppContext, events: (String, Map<String, Any?>?) -> Unit) {
        context = appContext
        eventSink = events
    }

    abstract fun definition(): ModuleDefinitionData

    // The DSL's AsyncFunction with 1..6 arguments. They are extensions here, a step below the
    // builder's own zero-argument AsyncFunction in overload resolution: a lambda without declared
    // parameters is then the zero-argument function, whatever it returns (also a bare return).
    inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
        addFunction(name, listOf(typeOf<P0>()), true) { a -> body(a[0] as P0) }
    inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { a -> body(a[0] as P0, a[1] as P1) }
    inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), true) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
    /**
     * These overloads stop at six arguments here, as Function's do below, and
     * AsyncFunctionWithPromise stops at two. Expo's builder also declares overloads that take more
     * arguments.
     */
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), true) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }

    /** Sends an event to the JavaScript listeners of this module. */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        eventSink?.invoke(name, body)
    }
}

/** One function of a module: its declared argument types and body. */
class FunctionDefinition(
    val name: String,
    val argTypes: List<KType>,
    val isAsync: Boolean,
    val body: (Array<Any?>) -> Any?,
)

class ViewDefinition<T : View>(val viewClass: KClass<T>) {
    val props = LinkedHashMap<String, Pair<KType, (T, Any?) -> Unit>>()
    val events = mutableListOf<String>()
    var usesCssProps = false

    fun create(context: Context, appContext: AppContext): T =
        viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, FunctionDefinition>,
    val events: List<String>,
    val onCreate: List<() -> Unit>,
    val onDestroy: List<() -> Unit>,
    val onActivityEntersForeground: List<() -> Unit>,
    val view: ViewDefinition<*>?,
)

class ModuleDefinitionBuilder(private val module: Module) {
    private var name: String? = null
    private val functions = LinkedHashMap<String, FunctionDefinition>()
    private val events = mutableListOf<String>()
    private val onCreate = mutableListOf<() -> Unit>()
    private val onDestroy = mutableListOf<() -> Unit>()
    private val onForeground = mutableListOf<() -> Unit>()
    private var view: ViewDefinition<*>? = null

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        onForeground += body
    }

    fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
        view = ViewDefinition(viewClass).also { ViewDefinitionBuilder(it).body() }
    }

    fun addFunction(name: String, types: List<KType>, async: Boolean, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(name, types, async, body)
    }

    fun Function(name: String, body: () -> Any?) =
        addFunction(name, listOf(), false) { body() }
    inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        addFunction(name, listOf(typeOf<P0>()), false) { a -> body(a[0] as P0) }
    inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { a -> body(a[0] as P0, a[1] as P1) }
    inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> Function(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), false) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
    inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> Function(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), false) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }
    inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
        addFunction(name, listOf(), true) { body() }
    inline fun <reified R, reified P0> AsyncFunctionWithPromise(name: String, crossinline body: (P0) -> R) =
        addFunction(name, listOf(typeOf<P0>()), true) { a -> body(a[0] as P0) }
    inline fun <reified R, reified P0, reified P1> AsyncFunctionWithPromise(name: String, crossinline body: (P0, P1) -> R) =
        addFunction(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { a -> body(a[0] as P0, a[1] as P1) }

    fun build() = ModuleDefinitionData(
        name ?: module.javaClass.simpleName, functions, events, onCreate, onDestroy, onForeground, view,
    )
}

class ViewDefinitionBuilder<T : View>(val definition: ViewDefinition<T>) {
    fun Events(vararg names: String) {
        definition.events += names
    }

    inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
        definition.props[name] = typeOf<P>() to { view, value -> body(view, value as P) }
    }
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder(this).apply(block).build()
