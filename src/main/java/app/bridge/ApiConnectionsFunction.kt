/*
 * Ignores its argument array and returns ApiConnectionsManager.isEnabled as the result.
 */
package app.bridge

class ApiConnectionsFunction : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        return ApiConnectionsManager.isEnabled
    }

}
