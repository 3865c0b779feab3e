/*
 * Runs the module once from start to end under Robolectric and prints each answer. It first sets
 * up the phone's voices and media volume and asks for voices. It then starts the engine, plays the
 * given text and shows the speak parameters the engine received. Next it plays again and stops,
 * and last it tears the module down and asks again. The main looper stays paused, so each step is
 * followed by idle() before its outcome is read.
 */
package com.synebex.narration

import android.media.AudioManager
import android.speech.tts.TextToSpeech

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start: calls each job of the module with the input given as -Dtext, -Dvoice, -Drate and
 * -Dvolume, the way Expo does, and prints every outcome. Run by name only (see README.md).
 */
@RunWith(RobolectricTestRunner::class)
class NarrationExample {
    @Test
    fun run() {
        val text = System.getProperty("text", "Sıra sizde.")
        // An empty voice name is passed as it is; the tests use it to get the default voice.
        val voice = System.getProperty("voice", "")
        val rate = System.getProperty("rate", "1").toDouble()
        val volume = System.getProperty("volume", "1").toDouble()

        // The phone: Turkish and English voices, one network-only, one not installed, and an
        // audible media stream.
        installTurkish(
            voice("tr-tr-network", "tr-TR", network = true),
            voice("tr-tr-local", "tr-TR"),
            voice("tr-tr-missing", "tr-TR", installed = false),
            voice("en-us-local", "en-US")
        )
        setStreamVolume(AudioManager.STREAM_MUSIC, 7)

        val host = NarrationHost()
        // The engine has not started yet, so this answer stays open until startEngine delivers the
        // start report. The println comes after that, so it shows the settled answer.
        val voices = host.call("getVoices")
        idle()
        startEngine()
        println("getVoices: $voices")

        val play = host.call("play", text, voice, rate, volume)
        idle()
        println("play: $play")
        // Prints only if the engine was given text. The stream id is named for the media and
        // accessibility streams that the tests expect, and printed as a number otherwise.
        engine().lastSpokenText?.let {
            val params = ShadowTextToSpeech.getLastParams()!!
            val stream = when (val id = params.getInt(TextToSpeech.Engine.KEY_PARAM_STREAM)) {
                AudioManager.STREAM_MUSIC -> "media"
                AudioManager.STREAM_ACCESSIBILITY -> "accessibility"
                else -> id.toString()
            }
            val level = params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME)
            println("engine spoke: \"$it\" with voice ${engine().currentVoice?.name}, $stream stream, volume $level")
        }

        // The second play and stop are called back to back with one idle for both, so stop meets a
        // play that has only just been issued.
        val replaced = host.call("play", text, voice, rate, volume)
        val stop = host.call("stop")
        idle()
        println("second play: $replaced")
        println("stop: $stop")

        host.destroy()
        idle()
        // After destroy, the tests expect this call to be rejected with ERR_NARRATION_CLOSED.
        val closed = host.call("getVoices")
        idle()
        println("getVoices after teardown: $closed")
    }
}
