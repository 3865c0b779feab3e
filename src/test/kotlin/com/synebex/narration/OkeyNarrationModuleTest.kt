/*
 * Checks the narration module through NarrationHost: which voices getVoices lists and in what
 * order, and which voice, stream, rate and volume play uses. It also covers how stop, teardown and
 * a newer play settle earlier calls. Other cases check the codes and messages for a missing
 * language, a failed or silent engine start, muted output and the play watchdogs. Every test
 * starts the engine by hand and moves the paused main looper with idle or idleFor, because the
 * module's work and timers run there. holdEngineReports keeps a play running until the test sends
 * its reports itself.
 */
package com.synebex.narration

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.accessibility.AccessibilityManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OkeyNarrationModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audio = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    /** A host whose engine has started, with two local Turkish voices and an audible media stream. */
    private fun startedHost(): NarrationHost {
        // Two voices are installed, so that a play naming the second shows the voice is picked by
        // name and not taken first.
        installTurkish(voice("tr-tr-local", "tr-TR"), voice("tr-tr-second", "tr-TR"))
        setStreamVolume(AudioManager.STREAM_MUSIC, 7)
        val host = NarrationHost()
        host.call("getVoices")
        idle()
        startEngine()
        // The engine has started and the first getVoices has been answered before the test uses
        // the host.
        return host
    }

    /**
     * Keeps the engine's progress reports from the module, so that the test delivers them itself.
     * Returns the module's listener and the utterance ids that the engine was given.
     */
    private fun holdEngineReports(): Pair<UtteranceProgressListener, List<String>> {
        // Takes the module's listener before replacing it, so the test can call it later. The
        // replacement records each utterance id in the order the engine starts them, so ids[n]
        // belongs to the nth play.
        val module = engine().utteranceProgressListener
        val ids = mutableListOf<String>()
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) { ids.add(id) }
            override fun onDone(id: String) {}
            @Deprecated("Deprecated in Android") override fun onError(id: String) {}
        })
        return module to ids
    }

    /** Plays the text with the default voice and runs the main looper. */
    private fun NarrationHost.play(text: String = "Sıra sizde.", rate: Double = 1.0, volume: Double = 1.0) =
        call("play", text, "", rate, volume).also { idle() }

    /**
     * The !! fails the test if the engine was never asked to speak.
     */
    private fun lastSpeakParams(): Bundle = ShadowTextToSpeech.getLastParams()!!

    private fun voiceEntry(name: String) = mapOf("identifier" to name, "language" to "tr-TR")

    @Test
    fun getVoicesListsInstalledTurkishVoicesOfflineFirst() {
        installTurkish(
            voice("tr-tr-network", "tr-TR", network = true),
            voice("tr-tr-local", "tr-TR"),
            voice("tr-tr-missing", "tr-TR", installed = false),
            voice("en-us-local", "en-US")
        )
        // Asked before the engine starts, so it is answered only once startEngine reports success.
        val voices = NarrationHost().call("getVoices")
        idle()
        startEngine()
        // The local voice comes before the network one. The not-installed voice and the English
        // voice are left out.
        assertEquals(listOf(voiceEntry("tr-tr-local"), voiceEntry("tr-tr-network")), voices.value)
    }

    @Test
    fun playSpeaksTheTextWithTheNamedVoiceOnTheMediaStream() {
        val host = startedHost()
        val play = host.call("play", "Sıra sizde.", "tr-tr-second", 1.0, 0.5)
        idle()
        // play resolves with null once the engine has taken the text.
        assertEquals("resolved null", play.toString())
        assertEquals("Sıra sizde.", engine().lastSpokenText)
        assertEquals("tr-tr-second", engine().currentVoice.name)
        assertEquals(AudioManager.STREAM_MUSIC, lastSpeakParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM))
        // Volume 0.5 reaches the speak parameters unchanged, as a float.
        assertEquals(0.5f, lastSpeakParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
    }

    @Test
    fun stopCancelsTheRunningPlayAndStopsTheEngine() {
        val host = startedHost()
        // With the reports held, the play never finishes, so stop meets it while it is running.
        holdEngineReports()
        val play = host.play()
        val stop = host.call("stop")
        idle()
        assertEquals("rejected ERR_NARRATION_CANCELLED: Metin okuma iptal edildi.", play.toString())
        assertEquals("resolved null", stop.toString())
        assertTrue(engine().isStopped)
    }

    @Test
    fun teardownRejectsWaitingRequestsShutsTheEngineDownAndClosesTheModule() {
        // Turkish is available but no voice is installed, and the engine has not started, so only
        // teardown can settle the waiting call.
        installTurkish()
        val host = NarrationHost()
        val waiting = host.call("getVoices")
        idle()
        host.destroy()
        idle()
        // A start report arriving after teardown is dropped.
        startEngine()
        assertEquals("rejected ERR_NARRATION: Metin okuma kapalı.", waiting.toString())
        // Settled once: the late start report must not answer the call again.
        assertEquals(1, waiting.settlements)
        assertTrue(engine().isShutdown)
        // Calls made after teardown get the CLOSED code, unlike the waiting call, which got plain
        // ERR_NARRATION.
        val closed = "rejected ERR_NARRATION_CLOSED: Metin okuma kapalı."
        assertEquals(closed, host.call("getVoices").also { idle() }.toString())
        assertEquals(closed, host.play().toString())
    }

    @Test
    fun waitingVoiceRequestsAreAnsweredOnceWithTheFallbackEntry() {
        // Turkish is available but the only voice is English. getVoices therefore resolves one
        // entry with an empty identifier instead of an empty list.
        installTurkish(voice("en-us-local", "en-US"))
        val host = NarrationHost()
        val first = host.call("getVoices")
        val second = host.call("getVoices")
        idle()
        startEngine()
        // Asked after start, so the fallback also comes from the started engine and not only from
        // the queue of waiting calls.
        val later = host.call("getVoices")
        idle()
        val fallback = listOf(voiceEntry(""))
        for (outcome in listOf(first, second, later)) {
            assertEquals(fallback, outcome.value)
            assertEquals(1, outcome.settlements)
        }
    }

    @Test
    fun engineStartFailuresRejectWithTheModulesMessage() {
        // Turkish was never made available, so the started engine finds no Turkish. Both waiting
        // calls get the same message and the engine is shut down.
        val host = NarrationHost()
        val noTurkish = host.call("getVoices")
        val play = host.play()
        // No idle is needed before this, because host.play already ran the looper.
        startEngine()
        val message = "Telefonda Türkçe metin okuma sesi bulunamadı. Metin okuma ayarlarından Türkçe ses yükleyin."
        assertEquals("rejected ERR_NARRATION: $message", noTurkish.toString())
        assertEquals("rejected ERR_NARRATION: $message", play.toString())
        assertTrue(engine().isShutdown)

        installTurkish()
        val failed = host.call("getVoices")
        idle()
        startEngine(TextToSpeech.ERROR)
        assertEquals("rejected ERR_NARRATION: Telefonun metin okuma motoru başlatılamadı.", failed.toString())

        val silent = host.call("getVoices")
        idle()
        // The start watchdog: after 7999 ms of looper time the call is still pending, and the next
        // 1 ms rejects it, giving 8000 ms from the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999))
        assertEquals("pending", silent.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("rejected ERR_NARRATION: Telefonun metin okuma motoru yanıt vermedi. Yeniden deneyin.", silent.toString())
    }

    @Test
    fun aNewerPlayReplacesTheRunningOneButInvalidTextDoesNot() {
        val host = startedHost()
        holdEngineReports()
        val running = host.play("Birinci.")
        // Text of only spaces, and text one character over the engine's maximum, both get the
        // input error and leave the running play pending.
        val blank = host.play("  ")
        val long = host.play("a".repeat(TextToSpeech.getMaxSpeechInputLength() + 1))
        val input = "rejected ERR_NARRATION_INPUT: Metin okuma uzunluğu geçersiz."
        assertEquals(input, blank.toString())
        assertEquals(input, long.toString())
        assertEquals("pending", running.toString())

        // A valid newer play cancels the running one and is the text the engine speaks.
        val newer = host.play("İkinci.")
        assertEquals("rejected ERR_NARRATION_CANCELLED: Metin okuma iptal edildi.", running.toString())
        assertEquals("pending", newer.toString())
        assertEquals("İkinci.", engine().lastSpokenText)
    }

    @Test
    fun rateAndVolumeAreHeldToTheirRanges() {
        val host = startedHost()
        // Rate is read from the engine's own parameter bundle, where setSpeechRate stores it as
        // rate times 100. It is not in the speak parameters.
        val engineParams = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        host.play(rate = 5.0, volume = 3.0)
        // A rate of 5.0 is held to 2.0, stored as 200, and a volume of 3.0 is held to 1.
        assertEquals(200, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        assertEquals(1f, lastSpeakParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        host.play(rate = 0.1, volume = 0.5)
        // A rate of 0.1 is raised to 0.5, stored as 50.
        assertEquals(50, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
    }

    @Test
    fun silentOutputIsRefusedAndSpokenFeedbackUsesTheAccessibilityStream() {
        val host = startedHost()
        val media = "rejected ERR_NARRATION: Medya sesi kapalı. Telefonun medya sesini artırın."
        // Volume 0 is refused with the media message, and so are a muted stream and a zero stream
        // volume below.
        assertEquals(media, host.play(volume = 0.0).toString())
        audio.setIsStreamMute(AudioManager.STREAM_MUSIC, true)
        assertEquals(media, host.play().toString())
        audio.setIsStreamMute(AudioManager.STREAM_MUSIC, false)
        setStreamVolume(AudioManager.STREAM_MUSIC, 0)
        assertEquals(media, host.play().toString())

        val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Once a spoken-feedback accessibility service is enabled, the module checks and uses the
        // accessibility stream instead of the media stream.
        shadowOf(accessibility).setEnabledAccessibilityServiceList(
            listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN })
        )
        setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, 0)
        assertEquals("rejected ERR_NARRATION: Erişilebilirlik konuşma sesi kapalı. Telefonun erişilebilirlik sesini artırın.", host.play().toString())
        setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, 5)
        assertEquals("resolved null", host.play().toString())
        assertEquals(AudioManager.STREAM_ACCESSIBILITY, lastSpeakParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM))
    }

    @Test
    fun watchdogsAndEngineErrorsFailThePlayOnce() {
        val host = startedHost()
        val (module, ids) = holdEngineReports()
        val looper = shadowOf(Looper.getMainLooper())

        val unstarted = host.play("Birinci.")
        // A play the engine never starts is rejected within 15 s of looper time.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals("rejected ERR_NARRATION: Telefon anonsu başlatamadı. Metin okuma ayarlarını kontrol edip yeniden deneyin.", unstarted.toString())
        // Reports arriving after the watchdog has fired must not settle the play a second time.
        module.onStart(ids[0])
        module.onDone(ids[0])
        idle()
        assertEquals(1, unstarted.settlements)

        val unfinished = host.play("İkinci.")
        module.onStart(ids[1])
        idle()
        // After onStart the finish watchdog holds off at 59 s and rejects at 60 s.
        looper.idleFor(Duration.ofSeconds(59))
        assertEquals("pending", unfinished.toString())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("rejected ERR_NARRATION: Telefon anonsu tamamlayamadı.", unfinished.toString())

        val failing = host.play("Üçüncü.")
        module.onStart(ids[2])
        // An output error settles the play with its own message, and the onDone that follows is
        // ignored.
        module.onError(ids[2], TextToSpeech.ERROR_OUTPUT)
        module.onDone(ids[2])
        idle()
        assertEquals("rejected ERR_NARRATION: Telefon konuşma sesini ses çıkışına veremedi.", failing.toString())
        assertEquals(1, failing.settlements)
    }
}
