/*
 * These tests check the read-aloud notification and its service from start to finish through
 * RunningApp. showNotification asks for a service start, and runStartedService runs that start as
 * the system would. The foreground notification it posts is then read from Robolectric's shadow. A
 * button press fires its PendingIntent and runs the next started service, and the result shows up
 * as a SpeechProgress "remote" event. Two tests turn JavaScript off to see which commands are
 * parked for takePendingCommand and which are dropped.
 */
package com.selvovex.scripturehabits.speech

import android.app.Notification
import com.selvovex.scripturehabits.MainActivity
import com.selvovex.scripturehabits.stubs.ShadowDefaultReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadAloudServiceTest {
    private val r = RunningApp()

    private fun shown(title: String, playing: Boolean): ReadAloudService {
        r.speech.showNotification(title, playing)
        // The notification exists only after the requested start has been run, so this must follow
        // showNotification.
        return r.runStartedService()
    }

    /**
     * This is the notification that the service last passed to startForeground.
     */
    private fun notification(service: ReadAloudService): Notification = shadowOf(service).lastForegroundNotification

    /** Fires a notification's PendingIntent as the system does, then runs the service it starts. */
    private fun press(intent: android.app.PendingIntent): ReadAloudService {
        // send only queues the service start; nothing happens until it is run on the next line.
        intent.send()
        return r.runStartedService()
    }

    @Test
    fun showsAMediaNotificationThatOpensTheApp() {
        val reading = notification(shown("Genesis 1", true))
        assertEquals("Genesis 1", reading.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Reading aloud", reading.extras.getString(Notification.EXTRA_TEXT))
        // Action indices are 0 back, 1 pause or play, 2 ahead and 3 stop, and the other tests
        // press buttons by these indices.
        assertEquals(listOf("Back 15 seconds", "Pause", "Ahead 15 seconds", "Stop"), reading.actions.map { it.title })
        assertTrue(reading.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))
        assertEquals(MainActivity::class.java.name, shadowOf(reading.contentIntent).savedIntent.component!!.className)

        val paused = notification(shown("Genesis 1", false))
        assertEquals("Paused", paused.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Play", paused.actions[1].title)
        // A paused notification is not ongoing, so the user can swipe it away, which fires its
        // deleteIntent.
        assertEquals(0, paused.flags and Notification.FLAG_ONGOING_EVENT)

        r.speech.hideNotification()
        // hideNotification stops the service instead of starting it again.
        assertEquals(ReadAloudService::class.java.name, shadowOf(r.app).nextStoppedService.component!!.className)
    }

    @Test
    fun notificationButtonsBecomeRemoteCommands() {
        val reading = notification(shown("Genesis 1", true))
        press(reading.actions[0].actionIntent)
        press(reading.actions[1].actionIntent)
        press(reading.actions[2].actionIntent)
        // Here the middle button of a paused notification is Play, so this press gives "remote
        // play".
        press(notification(shown("Genesis 1", false)).actions[1].actionIntent)
        val stopped = press(reading.actions[3].actionIntent)
        // The older notification's PendingIntents still work. Both swiping and Stop send "stop",
        // and each makes the service stop itself.
        val swiped = press(reading.deleteIntent)

        assertEquals(listOf("remote back", "remote pause", "remote ahead", "remote play", "remote stop", "remote stop"), r.said())
        assertTrue(shadowOf(stopped).isStoppedBySelf)
        assertTrue(shadowOf(swiped).isStoppedBySelf)
    }

    @Test
    fun aPlayWithNoJavaScriptRunningIsParkedAndWakesTheApp() {
        // The context now reports no active React instance, as if JavaScript were not running.
        r.js.active = false
        val starts = ShadowDefaultReactHost.starts
        val paused = notification(shown("Genesis 1", false))
        press(paused.actions[1].actionIntent)
        // The Play press started the service once more; running that start shows "Starting…" and
        // starts the React host.
        val woken = r.runStartedService()

        assertEquals("Starting…", notification(woken).extras.getString(Notification.EXTRA_TEXT))
        // starts is static and shared across tests, so the check compares against the count taken
        // before the press.
        assertEquals(starts + 1, ShadowDefaultReactHost.starts)
        r.speech.takePendingCommand(r.js.promise("first"))
        r.speech.takePendingCommand(r.js.promise("second"))
        // The parked command is handed out only once, so the second take finds nothing and
        // resolves null.
        assertEquals(listOf("first resolve play", "second resolve null"), r.js.settled)
        assertEquals(emptyList<String>(), r.said())
    }

    @Test
    fun otherCommandsWithNoJavaScriptRunningAreDropped() {
        r.js.active = false
        val reading = notification(shown("Genesis 1", true))
        press(reading.actions[1].actionIntent)

        // A Pause press with no JavaScript starts no further service and parks nothing.
        assertNull(shadowOf(r.app).peekNextStartedService())
        r.speech.takePendingCommand(r.js.promise("take"))
        assertEquals(listOf("take resolve null"), r.js.settled)
        assertEquals(emptyList<String>(), r.said())
    }
}
