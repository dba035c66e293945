package app.call

import kotlin.jvm.functions.Function0

/**
 * Holds no state, so one instance can serve every invocation.
 */
internal class ClearCallStateAction : Function0<Unit> {
  fun run() {
    // Clear the app-visible flag and the active call id.
    IncomingCallManager.setAppVisible(false)
    IncomingCallManager.clearActiveCallId()
  }

  override operator fun invoke() = run()
}
