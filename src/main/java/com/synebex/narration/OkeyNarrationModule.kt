/*
 * Exposes an Expo module named OkeyNarration that speaks Turkish text through Android's
 * TextToSpeech engine and lists the installed Turkish voices. Every entry point and every engine
 * callback is posted to one main-thread Handler, so the shared fields are only touched on that
 * thread. play cancels any earlier job, stores a new Job and starts the engine lazily. The init
 * callback installs a progress listener, sets Turkish, marks the module ready and then serves
 * waiting voice requests and the pending job. complete, fail and cancel each clear job before
 * settling its promise, and a generation counter makes stale init callbacks and timeouts do
 * nothing.
 */
package com.synebex.narration

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.accessibility.AccessibilityManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale
import java.util.UUID

class OkeyNarrationModule : Module() {
    /**
     * One play request. Its promise is settled at most once, because complete, fail and cancel
     * each act only on the current job and clear it first.
     */
    private class Job(
        val text: String,
        val voice: String,
        val rate: Float,
        val volume: Float,
        val promise: Promise
    ) {
        /**
         * Used as the utterance id, so listener callbacks can be matched to the current job and
         * events from earlier utterances are ignored.
         */
        val id = UUID.randomUUID().toString()
        /**
         * Holds the one pending timeout for this job: the 15 s start timeout, replaced by the
         * duration timeout in onStart, and removed when the job settles.
         */
        var timeout: Runnable? = null
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null until initialize runs, and is null again after a failed attempt or after destroy.
     */
    private var tts: TextToSpeech? = null
    private var job: Job? = null
    /**
     * Becomes true only after the engine reports success and accepts the Turkish locale.
     */
    private var ready = false
    private var destroyed = false
    /**
     * Raised by each init attempt, each init failure and destroy; the init callback and watchdog
     * capture a value and do nothing once it differs.
     */
    private var generation = 0
    /**
     * getVoices promises waiting for the engine; resolveVoices or rejectVoices settles all of them
     * together and empties the list.
     */
    private val voiceRequests = mutableListOf<Promise>()
    private var initializationTimeout: Runnable? = null

    override fun definition() = ModuleDefinition {
        Name("OkeyNarration")

        // The request is queued before branching, so an immediate resolveVoices or a later init
        // success or failure settles it.
        AsyncFunction("getVoices") { promise: Promise ->
            main.post {
                if (destroyed) return@post promise.reject("ERR_NARRATION_CLOSED", "Metin okuma kapalı.", null)
                voiceRequests.add(promise)
                if (ready) resolveVoices() else initialize()
            }
        }

        AsyncFunction("play") { text: String, voice: String, rate: Double, volume: Double, promise: Promise ->
            main.post {
                if (destroyed) return@post promise.reject("ERR_NARRATION_CLOSED", "Metin okuma kapalı.", null)
                // Text longer than the engine's maximum input is rejected before the engine is
                // touched.
                if (text.isBlank() || text.length > TextToSpeech.getMaxSpeechInputLength()) {
                    return@post promise.reject("ERR_NARRATION_INPUT", "Metin okuma uzunluğu geçersiz.", null)
                }
                // The earlier job is rejected with the cancelled code and the engine is stopped,
                // so only one job exists at a time.
                cancel()
                // Example: a rate of 3.0 becomes 2.0 and a volume of -0.2 becomes 0.
                job = Job(text, voice, rate.toFloat().coerceIn(0.5f, 2f), volume.toFloat().coerceIn(0f, 1f), promise)
                // If an attempt is already in progress, initialize returns at once and the init
                // callback later speaks this job.
                if (ready) speak(job!!) else initialize()
            }
        }

        AsyncFunction("stop") { promise: Promise ->
            main.post {
                // Resolves even when nothing is playing; a running job's own promise is rejected
                // as cancelled.
                cancel()
                promise.resolve(null)
            }
        }

        OnDestroy {
            main.post {
                // Setting destroyed blocks later calls and speak, and bumping generation turns any
                // pending init callback or watchdog into a no-op.
                destroyed = true
                generation += 1
                cancel()
                clearInitializationTimeout()
                tts?.shutdown()
                tts = null
                ready = false
                rejectVoices("Metin okuma kapalı.")
            }
        }
    }

    private fun clearInitializationTimeout() {
        initializationTimeout?.let { main.removeCallbacks(it) }
        initializationTimeout = null
    }

    private fun initialize() {
        // Covers both a ready engine and an attempt still waiting for its callback.
        if (tts != null) return
        val context = appContext.reactContext
        if (context == null) {
            initializationFailed("Uygulama ses bağlantısı bulunamadı.")
            return
        }
        // Each attempt gets its own generation so stale engine callbacks are ignored.
        val current = generation + 1
        generation = current
        // Fails the attempt after 8000 ms only if it is still not ready and no newer attempt or
        // failure has changed generation.
        initializationTimeout = Runnable {
            if (!ready && generation == current) {
                initializationFailed("Telefonun metin okuma motoru yanıt vermedi. Yeniden deneyin.")
            }
        }
        main.postDelayed(initializationTimeout!!, 8000)

        try {
            // The status callback is re-posted to the main thread before it reads any module
            // state.
            tts = TextToSpeech(context) { status ->
                main.post {
                    if (destroyed || generation != current) return@post
                    clearInitializationTimeout()
                    if (status != TextToSpeech.SUCCESS) {
                        initializationFailed("Telefonun metin okuma motoru başlatılamadı.")
                        return@post
                    }
                    val engine = tts ?: return@post
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String) {
                            main.post {
                                if (job?.id == id) {
                                    val activeJob = job!!
                                    // Example: 1000 characters at rate 2 give 1000*150/2 = 75000
                                    // ms, while 200 characters at rate 1 give 30000 ms, which is
                                    // raised to the 60000 ms minimum.
                                    val timeout = maxOf(60000L, ((activeJob.text.length * 150L) / activeJob.rate).toLong())
                                    armTimeout(activeJob, timeout, "Telefon anonsu tamamlayamadı.")
                                }
                            }
                        }
                        override fun onDone(id: String) { main.post { complete(id) } }
                        // cancel and fail clear job before calling tts.stop, so the onStop events
                        // they trigger no longer match and are ignored.
                        override fun onStop(id: String, interrupted: Boolean) { main.post { if (job?.id == id) fail(job, "Telefon anonsu durdurdu. Yeniden deneyin.") } }
                        override fun onError(id: String) { main.post { if (job?.id == id) fail(job, "Telefon konuşma sesini üretemedi.") } }
                        // Overload that carries an error code, used to report output errors
                        // separately.
                        override fun onError(id: String, errorCode: Int) {
                            main.post {
                                if (job?.id == id) fail(
                                    job,
                                    if (errorCode == TextToSpeech.ERROR_OUTPUT) "Telefon konuşma sesini ses çıkışına veremedi."
                                    else "Telefon konuşma sesini üretemedi."
                                )
                            }
                        }
                    })
                    if (engine.setLanguage(Locale.forLanguageTag("tr-TR")) < 0) {
                        initializationFailed("Telefonda Türkçe metin okuma sesi bulunamadı. Metin okuma ayarlarından Türkçe ses yükleyin.")
                        return@post
                    }
                    ready = true
                    resolveVoices()
                    // Speaks a job that arrived while the engine was starting.
                    job?.let(::speak)
                }
            }
        } catch (_: Exception) {
            // A throwing engine constructor ends the attempt the same way as a failed status.
            initializationFailed("Telefonun metin okuma motoru çalışmadı.")
        }
    }

    private fun initializationFailed(message: String) {
        // Invalidates callbacks from the engine being shut down. Clearing tts lets the next
        // getVoices or play start a fresh attempt. Waiting voice requests and the pending job are
        // rejected with the same message.
        generation += 1
        clearInitializationTimeout()
        ready = false
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null
        rejectVoices(message)
        fail(job, message)
    }

    private fun resolveVoices() {
        try {
            // Keeps Turkish voices that are not marked as not installed, and puts voices that need
            // no network first, since false sorts before true.
            val voices = (tts ?: throw IllegalStateException())
                .voices
                ?.filter { it.locale.language == "tr" && it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) != true }
                ?.sortedBy { it.isNetworkConnectionRequired }
                ?.map { mapOf("identifier" to it.name, "language" to it.locale.toLanguageTag()) }
            // When the engine reports no matching voices, a single tr-TR entry is returned instead
            // of an empty list.
            val result = if (voices.isNullOrEmpty()) listOf(mapOf("identifier" to "", "language" to "tr-TR")) else voices
            // The list is copied and cleared before the promises are resolved.
            voiceRequests.toList().also { voiceRequests.clear() }.forEach { it.resolve(result) }
        } catch (_: Exception) {
            rejectVoices("Telefonun Türkçe ses listesi alınamadı.")
        }
    }

    private fun rejectVoices(message: String) {
        voiceRequests.toList().also { voiceRequests.clear() }.forEach { it.reject("ERR_NARRATION", message, null) }
    }

    private fun armTimeout(current: Job, delay: Long, message: String) {
        // Removing the earlier runnable keeps at most one timeout per job; the new one fails the
        // job only while it is still current.
        current.timeout?.let(main::removeCallbacks)
        val timeout = Runnable { if (job === current) fail(current, message) }
        current.timeout = timeout
        main.postDelayed(timeout, delay)
    }

    private fun speak(current: Job) {
        // The job may have been cancelled or replaced between posting and running.
        if (job !== current || destroyed) return
        try {
            val engine = tts ?: throw IllegalStateException()
            val context = appContext.reactContext ?: throw IllegalStateException()
            if (engine.setLanguage(Locale.forLanguageTag("tr-TR")) < 0) {
                fail(current, "Telefonda Türkçe metin okuma sesi bulunamadı.")
                return
            }
            if (current.voice.isNotEmpty()) {
                // If no Turkish voice has that name, speaking goes on with the language set above.
                // A failed setVoice only aborts if setLanguage then fails as well.
                val voice = engine.voices?.firstOrNull { it.name == current.voice && it.locale.language == "tr" }
                if (voice != null && engine.setVoice(voice) != TextToSpeech.SUCCESS &&
                    engine.setLanguage(Locale.forLanguageTag("tr-TR")) < 0
                ) {
                    fail(current, "Türkçe metin okuma sesi seçilemedi.")
                    return
                }
            }
            // With a spoken-feedback service active, speak on the accessibility stream instead of media.
            val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val spokenFeedback = accessibilityManager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_SPOKEN
            ).isNotEmpty()
            // STREAM_ACCESSIBILITY exists only from API 26, so older devices always use the media
            // stream.
            val useAccessibilityStream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && spokenFeedback
            val stream = if (useAccessibilityStream) AudioManager.STREAM_ACCESSIBILITY else AudioManager.STREAM_MUSIC
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Rejects with a message naming the chosen stream rather than playing inaudibly.
            if (audioManager.isStreamMute(stream) || audioManager.getStreamVolume(stream) == 0 || current.volume == 0f) {
                fail(
                    current,
                    if (useAccessibilityStream) "Erişilebilirlik konuşma sesi kapalı. Telefonun erişilebilirlik sesini artırın."
                    else "Medya sesi kapalı. Telefonun medya sesini artırın."
                )
                return
            }
            val attributes = AudioAttributes.Builder()
                .setUsage(if (useAccessibilityStream) AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY else AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            if (engine.setAudioAttributes(attributes) != TextToSpeech.SUCCESS) {
                fail(current, "Telefonun konuşma ses çıkışı ayarlanamadı.")
                return
            }
            engine.setSpeechRate(current.rate)
            engine.setPitch(1f)
            val params = Bundle().apply {
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream)
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, current.volume)
            }
            // Armed before speak, so a job whose onStart never arrives fails after 15 s.
            armTimeout(current, 15000, "Telefon anonsu başlatamadı. Metin okuma ayarlarını kontrol edip yeniden deneyin.")
            if (engine.speak(current.text, TextToSpeech.QUEUE_ADD, params, current.id) != TextToSpeech.SUCCESS) {
                fail(current, "Telefon anons isteğini kabul etmedi.")
            }
        } catch (_: Exception) {
            fail(current, "Telefonun konuşma sesi başlatılamadı.")
        }
    }

    private fun complete(id: String) {
        // Ignores done events for utterances that are no longer current.
        val current = job
        if (current?.id != id) return
        current.timeout?.let(main::removeCallbacks)
        job = null
        current.promise.resolve(null)
    }

    private fun fail(current: Job?, message: String) {
        // The identity check makes late or repeated failures for an already settled job harmless.
        if (current == null || job !== current) return
        current.timeout?.let(main::removeCallbacks)
        job = null
        try { tts?.stop() } catch (_: Exception) {}
        current.promise.reject("ERR_NARRATION", message, null)
    }

    /**
     * Does nothing when no job is active, so stop and play can always call it.
     */
    private fun cancel() {
        val current = job ?: return
        current.timeout?.let(main::removeCallbacks)
        job = null
        try { tts?.stop() } catch (_: Exception) {}
        current.promise.reject("ERR_NARRATION_CANCELLED", "Metin okuma iptal edildi.", null)
    }
}
