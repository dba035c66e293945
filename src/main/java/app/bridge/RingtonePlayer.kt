/*
 * Rings for an incoming call with a looping raw-resource sound and a repeating vibration, chosen
 * by the ringer mode, and undoes all of it in stop. The state lives in the object's fields,
 * guarded by @Synchronized on start, stop and isActive. A non-null player or vibrator is what
 * counts as ringing. start posts a delayed stop on the main-looper handler and stop removes it.
 * Vibration timings and amplitudes come from optional int-array resources, with a built-in pattern
 * as the fallback.
 */
package app.bridge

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
 * Owns the incoming-call ringtone sound and its vibration pattern.
 *
 * The sound is a raw resource played through a looping MediaPlayer.
 * Starting is best-effort: a failure to start any of it is logged and
 * swallowed. A safety timeout stops the ring if nothing else does, and
 * [stop] may be called any number of times.
 */
internal object RingtonePlayer {

    /**
     * Uses the main looper, so the safety stop runs on the main thread whichever thread called
     * start.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * These stay non-null only between a start that succeeds and the next stop.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Default vibration pattern (ms), used when no pattern resource exists.
     * Waveform format is `[delay, on, off, on, ...]`
     */
    private val vibrationPattern: LongArray = longArrayOf(0L, 800L, 800L)

    /**
     * A single instance lets removeCallbacks in start and stop find the callback that was posted.
     */
    private val stopRunnable = Runnable { stop() }

    /** Safety net: if no path ever clears the ring, stop on our own. */
    private const val MAX_RING_MS = 60_000L

    @Synchronized
    fun isActive(): Boolean {
        // In vibrate mode only vibrator is set, so this is still true there.
        return player != null || vibrator != null
    }

    /**
     * Start sound + vibration for an incoming ring, per the ringer mode.
     * No-op while already ringing. Silent plays nothing, vibrate buzzes
     * only, normal buzzes and plays.
     */
    @Synchronized
    fun start(context: Context) {
        if (player != null || vibrator != null) return
        val appContext = context.applicationContext
        // If the audio service cannot be obtained, nothing starts and no timer is posted.
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return

        when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> return
            AudioManager.RINGER_MODE_VIBRATE -> startVibration(appContext)
            else -> {
                // Vibration starts first, so the buzz still runs when the sound fails to start.
                startVibration(appContext)
                audioManager = am // retained ONLY for the abandon call in stop()
                startPlayer(appContext, am)
            }
        }
        // Never leak: clear the ring after at most MAX_RING_MS regardless.
        if (player != null || vibrator != null) {
            // Removing before posting keeps at most one safety stop pending.
            handler.removeCallbacks(stopRunnable)
            handler.postDelayed(stopRunnable, MAX_RING_MS)
        }
    }

    /** Idempotent: stop sound + vibration, drop focus, clear state. */
    @Synchronized
    fun stop() {
        handler.removeCallbacks(stopRunnable)
        player?.let { mp ->
            try {
                // isPlaying can throw IllegalStateException in some player states. That is caught
                // here, and release still runs.
                if (mp.isPlaying) mp.stop()
            } catch (e: IllegalStateException) {
                Log.d(TAG, "stop: player already stopped", e)
            }
            mp.release()
        }
        player = null

        vibrator?.cancel()
        vibrator = null

        val am = audioManager
        val request = focusRequest
        // Focus is requested only on O and above, so below O request stays null and there is
        // nothing to give back.
        if (am != null && request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            am.abandonAudioFocusRequest(request)
        }
        audioManager = null
        focusRequest = null
    }

    private fun startPlayer(context: Context, am: AudioManager) {
        val resId = resolveRingtoneRes(context)
        // getIdentifier returns 0 when no raw resource has that name, and then no sound plays.
        if (resId == 0) {
            Log.w(TAG, "ringtone resource $RINGTONE_RESOURCE_NAME not found in res/raw")
            return
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Request transient focus; the result is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .build()
            focusRequest = request
            am.requestAudioFocus(request)
        }

        try {
            // Stored as soon as it exists, so the catch below releases a player whose setup threw.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(attributes)
                // The descriptor is closed as soon as setDataSource has taken it.
                context.resources.openRawResourceFd(resId).use { afd ->
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
                isLooping = true
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "MediaPlayer error what=$what extra=$extra")
                    true // handled
                }
                // prepare runs synchronously here, which is fine for a local raw resource, and
                // start must come after it.
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "failed to start ringtone sound", e)
            player?.release()
            player = null
            // Focus stays requested until stop().
        }
    }

    private fun startVibration(context: Context) {
        try {
            @Suppress("DEPRECATION")
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            // With no usable vibrator the field stays null, so in vibrate mode nothing counts as
            // ringing and no timer is posted.
            if (v == null || !v.hasVibrator()) return
            // Stored before vibrating, so stop cancels it even if vibrate throws.
            vibrator = v
            val timings = loadLongArray(context, "ringtone_vibration_timings")
            val amplitudes = loadIntArray(context, "ringtone_vibration_amplitudes")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = when {
                    // Example: timings [0,500,500] with amplitudes [0,255,0] on hardware with
                    // amplitude control gives an amplitude waveform. Amplitudes with two entries
                    // fall back to timings only, and no timings at all gives the default pattern.
                    timings == null -> VibrationEffect.createWaveform(vibrationPattern, 0)
                    amplitudes != null &&
                        amplitudes.size == timings.size &&
                        v.hasAmplitudeControl() ->
                        VibrationEffect.createWaveform(timings, amplitudes, 0)

                    else -> VibrationEffect.createWaveform(timings, 0)
                }
                v.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(timings ?: vibrationPattern, 0)
            }
        } catch (e: Exception) {
            Log.d(TAG, "vibration unavailable", e)
        }
    }

    private fun loadIntArray(context: Context, name: String): IntArray? {
        // A result of 0 means no array resource has that name.
        val id = context.resources.getIdentifier(name, "array", context.packageName)
        if (id == 0) return null
        return try {
            context.resources.getIntArray(id)
        } catch (e: Exception) {
            Log.d(TAG, "missing int-array $name", e)
            null
        }
    }

    private fun loadLongArray(context: Context, name: String): LongArray? {
        val ints = loadIntArray(context, name) ?: return null
        // Widened entry by entry, because resources hold only int arrays while the waveform
        // timings are longs.
        return LongArray(ints.size) { index -> ints[index].toLong() }
    }

    private fun resolveRingtoneRes(context: Context): Int =
        context.resources.getIdentifier(RINGTONE_RESOURCE_NAME, "raw", context.packageName)

    private const val RINGTONE_RESOURCE_NAME = "dorbeza_ringtone"
    private const val TAG = "CallRingtone"
}
