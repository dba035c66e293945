/*
 * Runs a WorkManager job that starts the foreground SSE service when it is not running, or forces
 * a reconnect when it seems stuck. The companion enqueues one unique periodic job and one unique
 * one-shot job, both needing a network, and cancels them by the same names. Each run checks the
 * restart policy, then the stored URL, then whether the service is running, and reads a state
 * snapshot only after all three pass.
 */
package ca.dorbeza.mobile.unifiedpush

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class WiggServiceWatchdog(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
  companion object {
    private const val TAG = "WiggSseWatchdog"
    /**
     * Unique names let KEEP and REPLACE act on a single job each, and cancel relies on the same
     * names.
     */
    private const val WORK_NAME = "dorbeza.sse.watchdog"
    private const val ONESHOT_WORK_NAME = "dorbeza.sse.watchdog.oneshot"
    /**
     * WorkManager may run the periodic job within the last 5 minutes of each 15-minute period.
     */
    private const val INTERVAL_MINUTES = 15L
    private const val FLEX_MINUTES = 5L
    /**
     * One hour: a non-connected state with no connection in this long counts as stuck.
     */
    private const val STALE_THRESHOLD_MS = 60 * 60 * 1000L

    /**
     * Schedule the periodic watchdog (every 15 minutes, network required).
     * Uses KEEP policy so repeated calls do not replace the existing schedule.
     */
    fun schedule(context: Context) {
      // Both requests wait for a connected network before running.
      val constraints =
          Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build()

      val request =
          PeriodicWorkRequest.Builder(
                  WiggServiceWatchdog::class.java,
                  INTERVAL_MINUTES,
                  TimeUnit.MINUTES,
                  FLEX_MINUTES,
                  TimeUnit.MINUTES)
              .setConstraints(constraints)
              .build()

      WorkManager.getInstance(context)
          .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
      Log.i(TAG, "Watchdog scheduled (every ${INTERVAL_MINUTES}m)")
    }

    /** Cancel the periodic watchdog and any pending one-shot. */
    fun cancel(context: Context) {
      val wm = WorkManager.getInstance(context)
      wm.cancelUniqueWork(WORK_NAME)
      wm.cancelUniqueWork(ONESHOT_WORK_NAME)
      Log.i(TAG, "Watchdog cancelled")
    }

    /**
     * Enqueue an immediate one-shot run of the watchdog, replacing any
     * pending one.
     */
    fun scheduleImmediate(context: Context) {
      val constraints =
          Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build()

      val request =
          OneTimeWorkRequest.Builder(WiggServiceWatchdog::class.java)
              .setConstraints(constraints)
              .build()

      WorkManager.getInstance(context)
          .enqueueUniqueWork(ONESHOT_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
      Log.i(TAG, "One-shot restart enqueued")
    }

    /** Cancel any pending one-shot. */
    fun cancelOneShot(context: Context) {
      WorkManager.getInstance(context)
          .cancelUniqueWork(ONESHOT_WORK_NAME)
    }
  }

  /**
   * Each guard that stops the run returns success, so the periodic schedule carries on; only a
   * thrown start returns retry.
   */
  override suspend fun doWork(): ListenableWorker.Result {
    val ctx = applicationContext

    // Honor the restart policy: if the service may not auto-restart, this is a no-op.
    if (!WiggForegroundSSEService.mayAutoRestart(
            ctx,
            WiggForegroundSSEService.appTaskPresent(ctx))) {
      Log.d(TAG, "Restart policy says no; watchdog no-op")
      return ListenableWorker.Result.success()
    }

    // With no stored URL there is nothing to connect to, so the run ends quietly rather than
    // retrying.
    val url = WiggForegroundSSEService.getStoredUrl(ctx)
    if (url == null) {
      Log.d(TAG, "No stored URL; watchdog no-op")
      return ListenableWorker.Result.success()
    }

    if (!WiggForegroundSSEService.isRunning()) {
      Log.w(TAG, "Service not running; starting")
      // A fresh start carries the URL as an extra, and staleness is not checked in the same run.
      val intent = Intent(ctx, WiggForegroundSSEService::class.java)
      intent.putExtra("url", url)
      try {
        ContextCompat.startForegroundService(ctx, intent)
      } catch (e: Exception) {
        Log.e(TAG, "Failed to start foreground service", e)
        // retry() makes WorkManager run this work again after its backoff, so a refused start is
        // attempted again.
        return ListenableWorker.Result.retry()
      }
      return ListenableWorker.Result.success()
    }

    // The snapshot is read only once the service is known to be running.
    val snapshot = WiggForegroundSSEService.snapshotForModule()
    val now = System.currentTimeMillis()

    // CONNECTED, FAILED_AUTH and STOPPED are never stale. For example, BACKOFF with its last
    // connection 90 minutes ago gives 5,400,000 > 3,600,000, so it is stale, and a null
    // lastConnectedAt is stale at once.
    val appearsStale =
        snapshot.state != SseState.CONNECTED &&
            snapshot.state != SseState.FAILED_AUTH &&
            snapshot.state != SseState.STOPPED &&
            (snapshot.lastConnectedAt == null ||
                (now - snapshot.lastConnectedAt) > STALE_THRESHOLD_MS)

    if (appearsStale) {
      Log.w(TAG, "Service stuck in ${snapshot.state} for > 60min; force-reconnecting")
      val intent = Intent(ctx, WiggForegroundSSEService::class.java)
      // The reconnect intent carries no URL, only the action and its source tag.
      intent.action = "AUTO_RECONNECT"
      intent.putExtra("reconnectSource", "WORK_MANAGER")
      try {
        ContextCompat.startForegroundService(ctx, intent)
      } catch (e: Exception) {
        Log.e(TAG, "Failed to send force-reconnect", e)
        return ListenableWorker.Result.retry()
      }
    }

    // A healthy or recently connected service ends the run with no action.
    return ListenableWorker.Result.success()
  }
}
