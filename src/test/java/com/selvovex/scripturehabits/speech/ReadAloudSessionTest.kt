/*
 * These tests check ReadAloudSession, the media session that ReadAloudSession.get(app) returns for
 * the app. They cover the playback state and metadata that setProgress and showNotification or
 * hideNotification give it, and the SpeechProgress "remote" events its callback sends. They also
 * check the pause on a becoming-noisy broadcast. State is read through the session's controller.
 * Metadata and the callback are read by reflection from the compat session's fields.
 */
package com.selvovex.scripturehabits.speech

import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaSession
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReadAloudSessionTest {
    private val r = RunningApp()

    /**
     * This reads the state through the session's own controller, the same way an outside
     * controller would see it.
     */
    private fun state(): PlaybackStateCompat = ReadAloudSession.get(r.app).controller.playbackState

    @Test
    fun progressGivesTheSessionItsPositionAndLength() {
        r.speech.showNotification("Genesis 1", true)
        r.runStartedService()
        // The arguments are a position and a length in milliseconds, read back below as 5000 and
        // 60_000.
        r.speech.setProgress(5000.0, 60_000.0, true)

        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().state)
        assertEquals(5000L, state().position)
        // A speed of 1 while playing lets controllers move the position forward with the clock.
        assertEquals(1f, state().playbackSpeed)
        // Controllers read the metadata from the framework, which Robolectric does not keep.
        val metadata = ReflectionHelpers.getField<MediaMetadataCompat>(
            ReflectionHelpers.getField(ReadAloudSession.get(r.app), "mImpl"), "mMetadata")
        assertEquals(60_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))

        r.speech.setProgress(5000.0, 0.0, false)
        // A length of 0 leaves the position unknown instead of 5000.
        assertEquals(PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, state().position)
    }

    @Test
    fun pausingFreezesTheMovingPosition() {
        r.speech.showNotification("Genesis 1", true)
        r.runStartedService()
        r.speech.setProgress(10_000.0, 60_000.0, true)
        // 10_000 plus 3000 ms of playing gives 13_000. After hideNotification pauses, the next
        // 3000 ms add nothing, and the speed drops to 0.
        r.idle(3000)
        r.speech.hideNotification()
        r.idle(3000)

        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
        assertEquals(13_000L, state().position)
        assertEquals(0f, state().playbackSpeed)
    }

    @Test
    fun sessionControlsBecomeRemoteCommands() {
        // The system calls the callback that the session sets on the framework session.
        val framework = ReadAloudSession.get(r.app).mediaSession as MediaSession
        // The handler stored in the framework session's mCallback holds, in its own mCallback
        // field, the callback that the system calls.
        val callback = ReflectionHelpers.getField<MediaSession.Callback>(
            ReflectionHelpers.getField(framework, "mCallback"), "mCallback")
        fun key(code: Int) = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code))
        callback.onPlay()
        callback.onPause()
        callback.onStop()
        callback.onSkipToNext()
        callback.onSkipToPrevious()
        callback.onFastForward()
        callback.onRewind()
        // The custom actions map to the same words as rewind and fast-forward.
        callback.onCustomAction(ReadAloudSession.CUSTOM_BACK, null)
        callback.onCustomAction(ReadAloudSession.CUSTOM_AHEAD, null)
        // Media-button events delivered through the callback also become command words.
        callback.onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_NEXT))
        callback.onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PREVIOUS))

        // The events come out in call order; rewind gives "back" and fast-forward gives "ahead".
        assertEquals(
            listOf("play", "pause", "stop", "nextVerse", "previousVerse", "ahead", "back", "back", "ahead", "nextVerse", "previousVerse")
                .map { "remote $it" },
            r.said(),
        )
    }

    @Test
    fun unpluggingHeadphonesPausesOnlyWhileReading() {
        r.speech.showNotification("Genesis 1", true)
        r.runStartedService()
        // This noisy broadcast arrives while showNotification has marked reading, so it pauses.
        // The second one, sent after hideNotification, gives no event.
        r.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        r.idle()
        r.speech.hideNotification()
        r.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        r.idle()

        assertEquals(listOf("remote pause"), r.said())
    }
}
