/*
 * These tests drive SpeechModule as JavaScript does, through RunningApp. Speech goes to the shadow
 * engine, whose init each test completes by hand. Clips play on shadow MediaPlayers whose lengths
 * and load failures clips() sets up. Time moves only through r.idle, so retries, seeks, the sleep
 * timer and focus changes are checked at exact milliseconds. Results show in r.js.settled, which
 * records how each promise settled, and in r.said(), which records SpeechProgress events as "type
 * id".
 */
package com.selvovex.scripturehabits.speech

import android.media.AudioManager
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechModuleTest {
    private val r = RunningApp()

    /** Plays clips of these lengths as JavaScript does and lets the first one start. */
    private fun play(vararg lengths: Int) {
        r.speech.playUrls(r.clips(*lengths), 1.0, r.js.promise("playUrls"))
        // Idling for 0 ms runs the queued main-looper work, so the first clip starts.
        r.idle()
    }

    /** Seeks as JavaScript does and tells where playback landed. */
    private fun seek(seconds: Double): String {
        r.speech.seekBy(seconds, r.js.promise("seekBy"))
        r.idle()
        // playing() needs exactly one started player.
        return r.playing()
    }

    @Test
    fun speaksEachPieceWithIdAndTextAndReportsItsStartAndEnd() {
        r.speech.isAvailable(r.js.promise("isAvailable"))
        // The engine does not finish starting on its own, so calling onInit completes it.
        r.engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        // Pieces without an id or without text are skipped; only the two complete ones are spoken.
        val pieces = JavaOnlyArray.of(
            JavaOnlyMap.of("id", "gen-1-1", "text", "In the beginning"),
            JavaOnlyMap.of("text", "no id"),
            JavaOnlyMap.of("id", "no-text"),
            JavaOnlyMap.of("id", "gen-1-2", "text", "And the earth"),
        )
        r.speech.speak(pieces, 1.0, r.js.promise("speak"))
        r.idle()

        assertEquals(listOf("isAvailable resolve true", "speak resolve true"), r.js.settled)
        assertEquals(listOf("In the beginning", "And the earth"), r.engine().spokenTextList)
        // Compared as a set, so only which events arrive is checked, not their order.
        assertEquals(
            setOf("SpeechProgress start gen-1-1", "SpeechProgress done gen-1-1", "SpeechProgress start gen-1-2", "SpeechProgress done gen-1-2"),
            r.js.events.toSet(),
        )
    }

    @Test
    fun aFailedEngineIsUnavailableAndSpeakRejects() {
        r.speech.isAvailable(r.js.promise("isAvailable"))
        r.engine().onInitListener.onInit(TextToSpeech.ERROR)
        // Asked after the failed init, not only while it was starting.
        r.speech.speak(JavaOnlyArray.of(JavaOnlyMap.of("id", "a", "text", "A")), 1.0, r.js.promise("speak"))

        assertEquals(listOf("isAvailable resolve false", "speak reject unavailable"), r.js.settled)
    }

    @Test
    fun callsBeforeInitWaitForOneEngineAndRunInOrder() {
        r.speech.isAvailable(r.js.promise("first"))
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        r.speech.speak(JavaOnlyArray.of(JavaOnlyMap.of("id", "a", "text", "A")), 1.0, r.js.promise("speak"))
        // The second call, made before init, reuses the pending engine instead of creating
        // another, and both promises settle in call order once init succeeds.
        assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(emptyList<String>(), r.js.settled)

        r.engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("first resolve true", "speak resolve true"), r.js.settled)
        assertEquals(listOf("A"), r.engine().spokenTextList)
    }

    @Test
    fun playsClipsInOrderWithTheNextPreparedAhead() {
        play(1000, 1000)
        assertEquals(2, r.players.size)
        // The second clip's player is already prepared while the first plays.
        assertTrue(r.players[1].isPrepared)
        r.idle(2000)

        assertEquals(listOf("playUrls resolve true"), r.js.settled)
        assertEquals(listOf("waiting v1", "start v1", "done v1", "start v2", "done v2"), r.said())
        // Still two players after both 1000 ms clips have finished, so no extra player was made.
        assertEquals(2, r.players.size)
    }

    @Test
    fun aFailingClipRetriesAfterTwoFourAndSixSecondsThenErrs() {
        r.speech.playUrls(r.clips(0), 1.0, r.js.promise("playUrls"))
        // Retries come 2, 4 and 6 s apart, so the four attempts, one player each, fall at 0, 2000,
        // 6000 and 12000 ms. The last fails at exactly 12000 ms, which is why 11999 ms shows four
        // waiting events and no error.
        r.idle(11_999)
        assertEquals(List(4) { "waiting v1" }, r.said())
        r.idle(1)

        assertEquals(List(4) { "waiting v1" } + "error v1", r.said())
        assertEquals(4, r.players.size)
    }

    @Test
    fun aRetryIsDroppedOnceTheQueueIsReplaced() {
        val clips = r.clips(0, 1000)
        r.speech.playUrls(JavaOnlyArray.of(clips.getMap(0)), 1.0, r.js.promise("first"))
        r.idle()
        // The new queue replaces v1 before its retry at 2000 ms. By 13000 ms no retry has made a
        // third player.
        r.speech.playUrls(JavaOnlyArray.of(clips.getMap(1)), 1.0, r.js.promise("second"))
        r.idle(13_000)

        assertEquals(listOf("waiting v1", "waiting v1", "waiting v2", "start v2", "done v2"), r.said())
        assertEquals(2, r.players.size)
    }

    @Test
    fun pausesAndResumesTheCurrentClip() {
        play(10_000)
        r.speech.pauseClips(r.js.promise("pause"))
        // A second pause, and later a second resume, has nothing to change and resolves false.
        r.speech.pauseClips(r.js.promise("pause again"))
        r.idle()
        assertEquals(State.PAUSED, r.players[0].state)
        r.speech.resumeClips(r.js.promise("resume"))
        r.speech.resumeClips(r.js.promise("resume again"))
        r.idle()

        assertEquals(State.STARTED, r.players[0].state)
        assertEquals(
            listOf("playUrls resolve true", "pause resolve true", "pause again resolve false", "resume resolve true", "resume again resolve false"),
            r.js.settled,
        )
    }

    @Test
    fun seeksInsideAClipIntoItsNeighboursAndPastTheEnd() {
        // Both clips are 10 s long, giving 20 s in all. Seeking -1 from 0 stops at v1 0. +4 gives
        // v1 4000, and +8 gives 12000, which is v2 2000. -5 gives 7000 in v1, and +4 gives v2
        // 1000. +10 passes 20000, so the queue ends.
        play(10_000, 10_000)
        assertEquals("v1 0", seek(-1.0))
        assertEquals("v1 4000", seek(4.0))
        assertEquals("v2 2000", seek(8.0))
        assertEquals("v1 7000", seek(-5.0))
        assertEquals("v2 1000", seek(4.0))
        r.speech.seekBy(10.0, r.js.promise("past the end"))
        r.idle()

        assertEquals("done v2", r.said().last())
        assertEquals(State.END, r.players.last().state)
    }

    @Test
    fun aPendingSeekCarriesOverThroughAShortClip() {
        // The clips are 10000, 1000 and 10000 ms. From v1 0, +11.5 s uses 10000 in v1 and 1000 in
        // v2, landing at v3 500. From there, -2 s crosses v2 and lands at v1 9500. v2 never starts
        // in either direction.
        play(10_000, 1000, 10_000)
        assertEquals("v3 500", seek(11.5))
        assertEquals("v1 9500", seek(-2.0))

        assertEquals(listOf("waiting v1", "start v1", "start v3", "start v1"), r.said())
    }

    @Test
    fun aSeekWhileAFailedClipWaitsToRetryIsRefused() {
        play(10_000)
        // This makes v1 fail. A seek made while its retry waits resolves false, and the retry then
        // plays v1 from 0.
        r.players[0].invokeErrorListener(1, 0)
        r.speech.seekBy(4.0, r.js.promise("seekBy"))
        r.idle(2000)

        assertEquals(listOf("playUrls resolve true", "seekBy resolve false"), r.js.settled)
        assertEquals("v1 0", r.playing())
    }

    @Test
    fun theSleepTimerFadesOverTheLastSixSecondsThenStops() {
        play(120_000)
        // With 1.0, the volume stays at 1 up to 53_999 ms and starts to fall at exactly 54_000 ms.
        // By 59_999 ms a sleep event has been sent and the player has ended.
        r.speech.setSleepTimer(1.0)
        r.idle(53_999)
        assertEquals(1f, r.players[0].leftVolume)
        r.idle(1)
        assertTrue(r.players[0].leftVolume < 1f)
        r.idle(5999)

        assertEquals("sleep null", r.said().last())
        assertEquals(State.END, r.players[0].state)
    }

    @Test
    fun cancellingTheTimerRestoresTheVolume() {
        play(120_000)
        r.speech.setSleepTimer(1.0)
        r.idle(56_000)
        assertTrue(r.players[0].leftVolume < 1f)
        // A value of 0.0 cancels the timer in the middle of the fade. Another 60 s then passes
        // with the volume back at 1 and no sleep event.
        r.speech.setSleepTimer(0.0)
        r.idle(60_000)

        assertEquals(1f, r.players[0].leftVolume)
        assertFalse("sleep null" in r.said())
    }

    @Test
    fun stopEndsSpeechAndClipsAndGivesFocusBack() {
        r.speech.isAvailable(r.js.promise("isAvailable"))
        r.engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        r.speech.speak(JavaOnlyArray.of(JavaOnlyMap.of("id", "a", "text", "A")), 1.0, r.js.promise("speak"))
        // The first stop ends speech. The second stop ends the clip and abandons the same focus
        // request that play gained.
        r.speech.stop()
        assertTrue(r.engine().isStopped)

        play(10_000)
        val focus = r.audio.lastAudioFocusRequest.audioFocusRequest
        r.speech.stop()
        r.idle()
        assertEquals(State.END, r.players[0].state)
        assertSame(focus, r.audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun losingFocusStopsPlaybackButDuckingDoesNot() {
        play(10_000)
        val focus = r.audio.lastAudioFocusRequest.listener
        // Ducking keeps the clip playing, but a transient loss ends it and sends an "interrupted"
        // event.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        r.idle()
        assertEquals(State.STARTED, r.players[0].state)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        r.idle()

        assertEquals(State.END, r.players[0].state)
        assertEquals("interrupted null", r.said().last())
    }

    @Test
    fun invalidateReleasesEverything() {
        r.speech.isAvailable(r.js.promise("isAvailable"))
        r.engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        r.speech.playUrls(r.clips(120_000), 1.0, r.js.promise("playUrls"))
        r.speech.setSleepTimer(1.0)
        r.idle()
        // After invalidate, the engine is shut down, the player has ended, focus is abandoned and
        // the service is stopped. The 1.0 timer set above never fires, even 120 s later.
        r.speech.invalidate()
        r.idle(120_000)

        assertTrue(r.engine().isShutdown)
        assertEquals(State.END, r.players[0].state)
        assertTrue(r.audio.lastAbandonedAudioFocusRequest != null)
        assertEquals(ReadAloudService::class.java.name, shadowOf(r.app).nextStoppedService.component!!.className)
        assertFalse("sleep null" in r.said())
    }
}
