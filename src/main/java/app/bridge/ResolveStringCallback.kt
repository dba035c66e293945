/*
 * A callback that takes a string and resolves the promise it holds with that exact string.
 */
package app.bridge

import expo.modules.kotlin.Promise

internal class ResolveStringCallback(private val promise: Promise) : (String) -> Unit {
    override fun invoke(result: String) {
        promise.resolve(result)
    }

}
