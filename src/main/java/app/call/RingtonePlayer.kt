package app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * Plays the incoming-call ringtone and vibration according to the device's ringer mode.
 *
 * The ringtone is a raw resource looked up by name. Vibration uses the
 * `ringtone_vibration_timings` / `ringtone_vibration_amplitudes` int-array resources
 * when present, otherwise a built-in pattern.
 */
internal object RingtonePlayer {
  /** Hard cap (ms) on how long RINGING may loop before it stops itself — see [onStopTimeout]. */
  private const val MAX_RINGING_DURATION_MS = 60_000L

  /** Runs [onStopTimeout] on the main looper to bound RINGING to [MAX_RINGING_DURATION_MS]. */
  private val handler = Handler(Looper.getMainLooper())
  private val stopRunnable = Runnable { onStopTimeout() }

  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var audioManager: AudioManager? = null
  private var focusRequest: AudioFocusRequest? = null

  /** True when EITHER audio or vibration is currently running (i.e., RINGING). */
  @Synchronized
  fun isActive(): Boolean = (player != null) || (vibrator != null)

  /**
   * Start ringtone + vibration. No-op while already active.
   */
  @Synchronized
  fun start(context: Context) {
    // A second start while ringing would leak a MediaPlayer and restart the vibration, so any
    // running player or vibrator makes this a no-op.
    if (player != null || vibrator != null) return
    val ctx = context.applicationContext
    // Without an AudioManager the ringer mode is unknown, so nothing starts, not even vibration.
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    val mode = am.ringerMode
    // SILENT: neither sound nor vibration.
    if (mode == AudioManager.RINGER_MODE_SILENT) return
    // VIBRATE-only: vibrate but skip the audible ringtone + audio focus.
    if (mode == AudioManager.RINGER_MODE_VIBRATE) {
      startVibration(ctx)
    } else {
      // Normal mode vibrates as well as playing sound. Vibration starts first, so it still runs if
      // the ringtone fails.
      startVibration(ctx)
      // Stored so that stop() can abandon the focus request that startRingtone may make.
      audioManager = am
      startRingtone(ctx, am)
    }
    // Only arm the safety timeout once something actually started ringing;
    // VIBRATE-only is ringing too.
    if (player != null || vibrator != null) {
      // Clearing any pending timeout first keeps at most one stop queued, so the 60 s limit counts
      // from this start.
      handler.removeCallbacks(stopRunnable)
      handler.postDelayed(stopRunnable, MAX_RINGING_DURATION_MS)
    }
  }

  /**
   * Stop ringtone + vibration. Always safe to call, even when neither is running.
   */
  @Synchronized
  fun stop() {
    // A stopped ringtone never needs the safety timeout — cancel it so it can't
    // fire a spurious stop later.
    handler.removeCallbacks(stopRunnable)
    player?.let {
      try {
        // isPlaying throws IllegalStateException in some player states. The catch lets release()
        // still run.
        if (it.isPlaying) it.stop()
      } catch (e: IllegalStateException) {
        Log.d("CallRingtone", "stop: player already stopped", e)
      }
      it.release()
    }
    player = null
    vibrator?.cancel()
    vibrator = null
    val am = audioManager
    val fr = focusRequest
    // Focus is abandoned only when it was requested, which happens only on API 26+ and only once
    // the ringtone resource was found.
    if (am != null && fr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      am.abandonAudioFocusRequest(fr)
    }
    focusRequest = null
    audioManager = null
  }

  /**
   * Called by the safety timeout once [MAX_RINGING_DURATION_MS] has passed.
   */
  private fun onStopTimeout() = stop()

  // --- ringtone ---

  private fun startRingtone(context: Context, am: AudioManager) {
    // getIdentifier returns 0 when the resource is absent. Returning here means audio focus is
    // never requested.
    val resId = context.resources.getIdentifier("dorbeza_ringtone", "raw", context.packageName)
    if (resId == 0) {
      Log.w("CallRingtone", "ringtone resource dorbeza_ringtone not found in res/raw")
      return
    }

    // Shared by the audio-focus request and the player.
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attrs)
        .build()
      focusRequest = req
      // The focus result is not checked, so the ringtone plays even if focus is denied.
      am.requestAudioFocus(req)
    }

    var created: MediaPlayer? = null
    try {
      val mp = MediaPlayer()
      created = mp
      mp.setAudioAttributes(attrs)
      // The descriptor is closed as soon as the data source is set.
      context.resources.openRawResourceFd(resId).use { fd ->
        mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
      }
      mp.isLooping = true
      mp.setOnErrorListener { _, what, extra ->
        Log.w("CallRingtone", "MediaPlayer error what=$what extra=$extra")
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        true
      }
      mp.prepare()
      mp.start()
      // The player is stored only after start() succeeds, so a failed sound leaves isActive() to
      // the vibrator alone.
      player = mp
    } catch (e: Exception) {
      Log.w("CallRingtone", "failed to start ringtone sound", e)
      player?.release()
      player = null
      // The player that failed to start was never stored, so release it here.
      created?.release()
    }
  }

  // --- vibration ---

  @Suppress("DEPRECATION")
  private fun startVibration(context: Context) {
    try {
      val vib: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
            ?.defaultVibrator
        } else {
          context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
      // With no vibrator the field stays null, so vibration does not count toward isActive().
      if (vib == null || !vib.hasVibrator()) return
      // Stored before the effect is built, so stop() can cancel it even if building or vibrating
      // throws.
      vibrator = vib

      val timings = loadLongArray(context, "ringtone_vibration_timings")
      val amplitudes = loadIntArray(context, "ringtone_vibration_amplitudes")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val effect = when {
          // Repeat index 0 loops the whole pattern from its first entry until cancel().
          timings == null -> VibrationEffect.createWaveform(defaultVibrationPattern, 0)
          // Amplitudes apply only when the arrays have the same length and the hardware supports
          // them. Otherwise the timings play as plain on/off.
          amplitudes != null
            && amplitudes.size == timings.size
            && vib.hasAmplitudeControl() ->
            VibrationEffect.createWaveform(timings, amplitudes, 0)
          else -> VibrationEffect.createWaveform(timings, 0)
        }
        vib.vibrate(effect)
      } else {
        val pattern = timings ?: defaultVibrationPattern
        vib.vibrate(pattern, 0)
      }
    } catch (e: Exception) {
      Log.d("CallRingtone", "vibration unavailable", e)
    }
  }

  // Default cadence — 0ms delay, 800ms buzz, 800ms rest, loops.
  // Fallback when no `ringtone_vibration_timings` resource exists.
  private val defaultVibrationPattern = longArrayOf(0, 800, 800)

  private fun loadIntArray(context: Context, name: String): IntArray? {
    val id = context.resources.getIdentifier(name, "array", context.packageName)
    if (id == 0) return null
    return try {
      context.resources.getIntArray(id)
    } catch (e: Exception) {
      Log.d("CallRingtone", "missing int-array $name", e)
      null
    }
  }

  private fun loadLongArray(context: Context, name: String): LongArray? {
    val ints = loadIntArray(context, name) ?: return null
    // Array resources hold ints, so each is widened; for example 800 becomes 800L.
    return LongArray(ints.size) { ints[it].toLong() }
  }
}
