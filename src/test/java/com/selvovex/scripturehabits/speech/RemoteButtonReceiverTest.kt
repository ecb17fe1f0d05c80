/*
 * These tests send media-button broadcasts to the app's own package. They check that
 * RemoteButtonReceiver turns each key into the session's command word, reported as a
 * SpeechProgress "remote" event. They also check that key-ups and repeated key-downs are ignored.
 */
package com.selvovex.scripturehabits.speech

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteButtonReceiverTest {
    private val r = RunningApp()

    private fun press(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        val event = KeyEvent(0L, 0L, action, code, repeat)
        // setPackage limits the broadcast to this app's receivers, and idle delivers it.
        r.app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(r.app.packageName).putExtra(Intent.EXTRA_KEY_EVENT, event))
        r.idle()
    }

    @Test
    fun mediaButtonsBecomeTheSessionsCommandWords() {
        val keys = mapOf(
            KeyEvent.KEYCODE_MEDIA_PLAY to "play",
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "play",
            KeyEvent.KEYCODE_HEADSETHOOK to "play",
            KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
            KeyEvent.KEYCODE_MEDIA_STOP to "stop",
            KeyEvent.KEYCODE_MEDIA_NEXT to "nextVerse",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to "previousVerse",
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "ahead",
            KeyEvent.KEYCODE_MEDIA_REWIND to "back",
        )
        // mapOf keeps insertion order, so the events can be compared with the values in the same
        // order.
        keys.keys.forEach { press(it) }
        assertEquals(keys.values.map { "remote $it" }, r.said())

        // Only the first key-down of a press counts.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_UP)
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, repeat = 1)
        // Neither the key-up nor the repeat added an event.
        assertEquals(keys.size, r.said().size)
    }
}
