/* Stand-in for Expo's Promise: how a module function settles its JavaScript promise. */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
    fun resolve() = resolve(null)
    fun reject(code: String, message: String?, cause: Throwable?)
}
