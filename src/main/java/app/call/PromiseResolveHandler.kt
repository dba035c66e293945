/*
 * Wraps an Expo Promise as a one-argument function that resolves that promise with the String it
 * is given.
 */
package app.call

import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function1

internal class PromiseResolveHandler(private val promise: Promise) : Function1<String, Unit> {
  fun resolve(result: String) {
    promise.resolve(result)
  }

  override operator fun invoke(result: String) = resolve(result)
}
