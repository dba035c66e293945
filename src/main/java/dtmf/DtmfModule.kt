/*
 * Plays DTMF tones for the digits 0–9, * and # and plays audio clips from a URI, exposed as an
 * Expo module. Tones come from two ToneGenerators, one on the voice-call stream and one on the
 * music stream, which prepareDtmf must create first; until then playDtmf and playDialerDtmf stay
 * silent. Clips use one MediaPlayer at a time: each playClip releases the previous one, and a
 * player releases itself on completion or error.
 */
package dtmf

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DtmfModule : Module() {
    /**
     * Volatile so a generator set by prepareTones is seen by the unsynchronized play and destroy
     * code.
     */
    @Volatile
    private var toneGenerator: ToneGenerator? = null

    @Volatile
    private var dialerToneGenerator: ToneGenerator? = null
    private var mediaPlayer: MediaPlayer? = null
    private val digitToneCodes = mapOf(
        "0" to ToneGenerator.TONE_DTMF_0,
        "1" to ToneGenerator.TONE_DTMF_1,
        "2" to ToneGenerator.TONE_DTMF_2,
        "3" to ToneGenerator.TONE_DTMF_3,
        "4" to ToneGenerator.TONE_DTMF_4,
        "5" to ToneGenerator.TONE_DTMF_5,
        "6" to ToneGenerator.TONE_DTMF_6,
        "7" to ToneGenerator.TONE_DTMF_7,
        "8" to ToneGenerator.TONE_DTMF_8,
        "9" to ToneGenerator.TONE_DTMF_9,
        "*" to ToneGenerator.TONE_DTMF_S,
        "#" to ToneGenerator.TONE_DTMF_P,
    )

    override fun definition() = ModuleDefinition {
        Name("ExpoDtmfTones")

        AsyncFunction("prepareDtmf") {
            prepareTones()
            // Resolves false if either generator could not be created, and the matching play calls
            // then do nothing.
            toneGenerator != null && dialerToneGenerator != null
        }

        Function("playDtmf") { digit: String ->
            playTone(toneGenerator, digit)
        }

        Function("playDialerDtmf") { digit: String ->
            playTone(dialerToneGenerator, digit)
        }

        Function("playClip") { uri: String ->
            playClip(uri)
        }

        Function("stopClip") { ->
            releasePlayer()
        }

        OnDestroy {
            toneGenerator?.release()
            toneGenerator = null
            dialerToneGenerator?.release()
            dialerToneGenerator = null
            releasePlayer()
        }
    }

    /**
     * Volume 70 sits in ToneGenerator's 0–100 range; a failed construction yields null, so a later
     * prepareDtmf retries, since prepareTones only fills null slots.
     */
    private fun createToneGenerator(stream: Int): ToneGenerator? = try {
        ToneGenerator(stream, 70)
    } catch (_: RuntimeException) {
        null
    }

    private fun playClip(uri: String) {
        releasePlayer()
        val context = appContext.reactContext ?: return

        // Kept from creation, so the catch releases a player whose setup threw.
        var created: MediaPlayer? = null
        try {
            val player =
                MediaPlayer().also { created = it }.apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    setDataSource(context, Uri.parse(uri))
                    // Playback starts only once asynchronous preparation finishes.
                    setOnPreparedListener { it.start() }
                    setOnCompletionListener { playerToRelease ->
                        playerToRelease.release()
                        // The identity check stops a late callback from clearing a newer player
                        // stored by a later playClip.
                        if (mediaPlayer === playerToRelease) {
                            mediaPlayer = null
                        }
                    }
                    setOnErrorListener { playerToRelease, _, _ ->
                        playerToRelease.release()
                        if (mediaPlayer === playerToRelease) {
                            mediaPlayer = null
                        }
                        // Returning true marks the error handled, so the completion listener does
                        // not also run.
                        true
                    }
                }

            player.prepareAsync()
            // Stored only after prepareAsync returns, so a failed setup leaves the field null.
            mediaPlayer = player
        } catch (_: Exception) {
            created?.release()
            releasePlayer()
        }
    }

    private fun playTone(generator: ToneGenerator?, digit: String) {
        // Unmapped input such as "A" or "12" is ignored.
        val toneCode = digitToneCodes[digit] ?: return
        // Plays for 150 ms; a null generator plays nothing.
        generator?.startTone(toneCode, 150)
    }

    @Synchronized
    private fun prepareTones() {
        if (toneGenerator == null) {
            toneGenerator = createToneGenerator(AudioManager.STREAM_VOICE_CALL)
        }

        if (dialerToneGenerator == null) {
            dialerToneGenerator = createToneGenerator(AudioManager.STREAM_MUSIC)
        }
    }

    private fun releasePlayer() {
        // Release failures are swallowed so the field is still cleared below.
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
            // Ignore native player release failures.
        }

        mediaPlayer = null
    }
}
