package com.selvovex.scripturehabits.speech

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.NativeModules
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.selvovex.scripturehabits.MainApplication
import com.selvovex.scripturehabits.stubs.JavaScriptStandIn
import java.io.IOException
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/**
 * The app as Robolectric starts it from the manifest, the Speech module made through its packages,
 * and JavaScript's stand-in, with the shadows that play the engine, the players and the clock.
 */
class RunningApp {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val js = JavaScriptStandIn(app)
    val speech = NativeModules.find(app, js, "Speech") as SpeechModule
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    /** Every MediaPlayer the module creates, in order. */
    val players = mutableListOf<ShadowMediaPlayer>()
    private val clipIds = mutableMapOf<DataSource, String>()

    init {
        ShadowMediaPlayer.setCreateListener { _, player ->
            // A call in a state the player does not allow fails as it does on a phone.
            player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
            players.add(player)
        }
        // The media session outlives a test like a process; a new one starts paused.
        ReadAloudSession.setState(app, "Scripture Habits", playing = false)
    }

    /** The SpeechProgress events JavaScript received, as "type id". */
    fun said() = js.events.map { it.removePrefix("SpeechProgress ") }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun engine(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** Clips v1, v2, … of these lengths in ms; a length of 0 is a clip that cannot be loaded. */
    fun clips(vararg lengths: Int) = JavaOnlyArray.from(lengths.mapIndexed { index, length ->
        val id = "v${index + 1}"
        val url = "https://clips.test/$id.mp3"
        val source = DataSource.toDataSource(url)
        clipIds[source] = id
        if (length == 0) {
            ShadowMediaPlayer.addException(source, IOException("offline"))
        } else {
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(length, 0))
        }
        JavaOnlyMap.of("id", id, "url", url)
    })

    /** The clip that is playing, and its position. */
    fun playing() = players.single { it.state == ShadowMediaPlayer.State.STARTED }.let { "${clipIds[it.dataSource]} ${it.currentPositionRaw}" }

    /** Runs the next service start that the app asked for, as the system would. */
    fun runStartedService(): ReadAloudService {
        val intent: Intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(ReadAloudService::class.java, intent).create().startCommand(0, 1).get()
    }
}
