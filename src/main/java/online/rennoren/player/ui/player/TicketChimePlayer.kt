/*
 * Plays a two-beep chime on the alarm stream at volume 90, and returns silently if no
 * ToneGenerator can be created.
 */
package online.rennoren.player.ui.player

import android.media.AudioManager
import android.media.ToneGenerator

import kotlinx.coroutines.delay

private object TicketChimePlayer {
    suspend fun play() {
        val tone = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 90) }.getOrNull() ?: return
        try {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 180)
            // Each delay outlasts its tone (260 after 180 ms, 300 after 240 ms), so the beeps
            // don't overlap and release waits for the second beep. The finally block releases the
            // tone even on cancellation.
            delay(260)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 240)
            delay(300)
        } finally {
            runCatching { tone.release() }
        }
    }
}
