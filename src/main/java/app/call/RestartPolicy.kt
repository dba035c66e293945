package app.call

/**
 * When the foreground SSE service may come back on its own. Delivery restarts only while it is
 * active with a stored URL and no swipe stop holds it back; with keep-alive on swipe off, only
 * while the app still has a task.
 */
object RestartPolicy {
  enum class RestartAction { RESCHEDULE_RESTART, STOP, NOTHING }

  fun mayAutoRestart(
    active: Boolean,
    hasUrl: Boolean,
    keepAliveOnSwipe: Boolean,
    stoppedBySwipe: Boolean,
    appTaskPresent: Boolean,
  ): Boolean = active && hasUrl && !stoppedBySwipe && (keepAliveOnSwipe || appTaskPresent)

  /**
   * A swipe during an intentional shutdown, or with no active delivery, changes nothing;
   * otherwise keep-alive on swipe reschedules a restart and its absence stops delivery.
   */
  fun taskRemovedAction(
    intentionalShutdown: Boolean,
    active: Boolean,
    hasUrl: Boolean,
    keepAlive: Boolean,
  ): RestartAction = when {
    intentionalShutdown || !active || !hasUrl -> RestartAction.NOTHING
    keepAlive -> RestartAction.RESCHEDULE_RESTART
    else -> RestartAction.STOP
  }
}
