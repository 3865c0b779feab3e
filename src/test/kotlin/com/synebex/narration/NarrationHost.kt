/*
 * Builds the module for the tests and drives the Robolectric phone around it. NarrationHost reads
 * the module class name from the config file, creates the module, gives it the application and
 * routes each call to the recorded definition, with a fresh Outcome collecting the answer. The
 * free functions set up Turkish availability, voices and stream volume and deliver the engine's
 * start report. A test must run them in order: install voices, create the host, call, idle, then
 * startEngine.
 */
package com.synebex.narration

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

import java.io.File
import java.util.Locale

/**
 * Plays the host's part for the example and the tests, as Expo does and no more: creates the
 * module named in expo-module.config.json, hands it the application context, calls its functions
 * by name with JavaScript's arguments and runs its teardown. The phone's part is played by
 * Robolectric's shadows, driven through the functions below.
 */
class NarrationHost {
    private val definition: ModuleDefinitionData

    init {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds expo-module.config.json. Only the first name in android.modules is created.
        val config = JSONObject(File("expo-module.config.json").readText())
        val name = config.getJSONObject("android").getJSONArray("modules").getString(0)
        // The class needs a no-argument constructor that newInstance can reach; otherwise this
        // throws and no host is built.
        val module = Class.forName(name).getDeclaredConstructor().newInstance() as Module
        // appContext is set before definition() because the module may read it while building its
        // definition.
        module.appContext = AppContext(RuntimeEnvironment.getApplication())
        definition = module.definition()
    }

    /**
     * Returns the Outcome even when the module settles it later. An unknown function name throws
     * from the definition and gives no Outcome.
     */
    fun call(function: String, vararg arguments: Any?) = Outcome().also { definition.call(function, arguments.toList(), it) }

    fun destroy() = definition.destroy()
}

/** What JavaScript would receive from one call. */
class Outcome : Promise {
    /**
     * Counts every resolve and reject, so a test can check that a call was settled exactly once.
     * value, code and message keep whatever the settlements wrote.
     */
    var settlements = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        settlements += 1
        this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
        settlements += 1
        this.code = code
        this.message = message
    }

    /**
     * A call shows as rejected whenever reject has set a code, even if resolve also ran.
     */
    override fun toString() = when {
        settlements == 0 -> "pending"
        code == null -> "resolved $value"
        else -> "rejected $code: $message"
    }
}

/** Runs what is due on the main looper, which Robolectric keeps paused. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The speech engine that the module created last. */
fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

/** The engine reports the end of its start-up, as the phone's engine does; the shadow never does. */
fun startEngine(status: Int = TextToSpeech.SUCCESS) {
    // Uses the listener the module passed when it created the engine, so an engine must already
    // exist. The idle runs whatever the module posts in reply.
    engine().onInitListener.onInit(status)
    idle()
}

/** A phone with Turkish speech and these voices. */
fun installTurkish(vararg voices: Voice) {
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("tr-TR"))
    voices.forEach(ShadowTextToSpeech::addVoice)
}

/**
 * An empty feature set counts as installed. The not-installed feature key marks a voice that the
 * getVoices test expects to be left out.
 */
fun voice(name: String, tag: String, network: Boolean = false, installed: Boolean = true) = Voice(
    name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network,
    if (installed) emptySet() else setOf(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
)

/**
 * Flags of 0 change the level without showing any volume UI.
 */
fun setStreamVolume(stream: Int, volume: Int) =
    (RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(stream, volume, 0)
