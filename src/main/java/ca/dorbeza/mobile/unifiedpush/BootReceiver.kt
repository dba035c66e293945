/*
 * When a boot-completed broadcast arrives, this restarts WiggForegroundSSEService with the stored
 * URL and, if one is stored, the auth header, then re-arms the watchdog and heartbeat. Any other
 * action, a refusal from mayAutoRestart, or a missing stored URL returns without starting
 * anything.
 */
package ca.dorbeza.mobile.unifiedpush

import app.call.PushStore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Restarts the foreground SSE service after the device reboots, if it may auto-restart.
 */
class BootReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
    if (!WiggForegroundSSEService.mayAutoRestart(context, true)) return

    val url = WiggForegroundSSEService.getStoredUrl(context) ?: return
    val authHeader = PushStore.getAuthHeader(context)

    Log.i("WiggBootReceiver", "Restarting foreground SSE service after boot")
    val serviceIntent = Intent(context, WiggForegroundSSEService::class.java).apply {
      putExtra("url", url)
      if (authHeader != null) {
        putExtra("authHeader", authHeader)
      }
    }
    // Uses startForegroundService on API 26 and later, where a receiver may not start a background
    // service.
    ContextCompat.startForegroundService(context, serviceIntent)
    // Re-arm the watchdog and heartbeat for the restarted service.
    WiggServiceWatchdog.schedule(context)
    WiggSseHeartbeatReceiver.schedule(context)
  }
}
