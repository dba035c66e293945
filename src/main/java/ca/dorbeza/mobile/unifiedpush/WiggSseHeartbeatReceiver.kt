package ca.dorbeza.mobile.unifiedpush

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Long-interval safety net. An `AlarmManager` `setAndAllowWhileIdle` alarm fires this
 * receiver every 15 min; each fire sends `AUTO_RECONNECT` to the FGS and the receiver
 * re-schedules itself.
 *
 * A second alarm (`ACTION_RESTART`, see [scheduleImmediate]) fires shortly after being
 * scheduled and only starts the FGS.
 */
class WiggSseHeartbeatReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "WiggSseHeartbeat"
    private const val ACTION = "ca.dorbeza.mobile.SSE_HEARTBEAT"
    private const val ACTION_RESTART = "ca.dorbeza.mobile.SSE_RESTART_NOW"
    private const val REQUEST_CODE = 73 // must be stable across reschedules
    private const val RESTART_REQUEST_CODE = 74
    private const val INTERVAL_MS = 15L * 60L * 1_000L
    private const val RESTART_DELAY_MS = 1_500L

    /** Returns a PendingIntent that, when fired, reaches this receiver. */
    private fun pendingIntent(context: Context): PendingIntent {
      val intent =
          Intent(context, WiggSseHeartbeatReceiver::class.java).setAction(ACTION)
      return PendingIntent.getBroadcast(
          context,
          REQUEST_CODE,
          intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    private fun restartPendingIntent(context: Context): PendingIntent {
      val intent =
          Intent(context, WiggSseHeartbeatReceiver::class.java).setAction(ACTION_RESTART)
      // The separate request code keeps this PendingIntent distinct from the heartbeat's, so each
      // alarm can be cancelled on its own.
      return PendingIntent.getBroadcast(
          context,
          RESTART_REQUEST_CODE,
          intent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    /**
     * Schedule (or reschedule) the next heartbeat. Idempotent — `FLAG_UPDATE_CURRENT`
     * inside the pending intent makes the second call replace the first.
     */
    fun schedule(context: Context) {
      // A missing AlarmManager makes this a silent no-op, which ends the heartbeat chain.
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
      // The elapsed-realtime base must match ELAPSED_REALTIME_WAKEUP; wall-clock changes do not
      // shift the alarm.
      val triggerAt = SystemClock.elapsedRealtime() + INTERVAL_MS
      try {
        // Inexact but allowed while idle; avoids the SCHEDULE_EXACT_ALARM permission
        // requirement.
        alarm.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent(context))
      } catch (e: Exception) {
        Log.w(TAG, "heartbeat schedule failed: ${e.message}")
      }
    }

    /** Cancel the next heartbeat and any pending restart alarm. */
    fun cancel(context: Context) {
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
      alarm.cancel(pendingIntent(context))
      // Both alarms use different request codes, so each must be cancelled separately.
      alarm.cancel(restartPendingIntent(context))
    }

    fun cancelRestart(context: Context) {
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
      alarm.cancel(restartPendingIntent(context))
    }

    /**
     * Schedule a near-term alarm that delivers `ACTION_RESTART` to this receiver, which then
     * starts the FGS. The alarm targets the receiver, not the service.
     */
    fun scheduleImmediate(context: Context) {
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
      // Fires about 1.5 s after scheduling.
      val triggerAt = SystemClock.elapsedRealtime() + RESTART_DELAY_MS
      try {
        alarm.setAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, restartPendingIntent(context))
      } catch (e: Exception) {
        Log.w(TAG, "swipe-restart alarm schedule failed: ${e.message}")
      }
    }
  }

  /**
   * Returning here also skips schedule(), so the heartbeat chain stops until something schedules
   * it again.
   */
  override fun onReceive(context: Context, intent: Intent?) {
    // Honor the restart policy: when the FGS may not auto-restart, do not nudge it and
    // do not re-arm.
    if (!WiggForegroundSSEService.mayAutoRestart(
            context, WiggForegroundSSEService.appTaskPresent(context))) {
      return
    }

    // Explicit restart request (scheduled by `scheduleImmediate`): starting the service is the
    // whole job — no Doze gate, no AUTO_RECONNECT, no reschedule.
    if (intent?.action == ACTION_RESTART) {
      try {
        // This start carries no url extra and no AUTO_RECONNECT action.
        ContextCompat.startForegroundService(
            context, Intent(context, WiggForegroundSSEService::class.java))
      } catch (e: Exception) {
        Log.w(TAG, "swipe-restart FGS start refused: ${e.message}")
      }
      return
    }

    // Apps exempt from battery optimizations are not nudged, and the heartbeat is not
    // re-armed for them.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // The heartbeat is not re-armed here, so for an exempt app the chain ends at this fire.
    if (powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true) {
      return
    }

    try {
      // Force-reconnect the FGS.
      val startIntent = Intent(context, WiggForegroundSSEService::class.java)
      startIntent.action = "AUTO_RECONNECT"
      startIntent.putExtra("reconnectSource", "HEARTBEAT")
      // The reconnectSource extra tells the service this came from the heartbeat.
      ContextCompat.startForegroundService(context, startIntent)
    } catch (e: Exception) {
      // A refused background FGS start is only logged; the next alarm tries again.
      Log.w(TAG, "heartbeat nudge failed (background FGS start restricted?): ${e.message}")
    } finally {
      // Always reschedule so the chain survives a failed nudge.
      schedule(context)
    }
  }
}
