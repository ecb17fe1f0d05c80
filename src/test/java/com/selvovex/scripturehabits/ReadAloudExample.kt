/*
 * The start: Robolectric plays the Android host and creates MainApplication from the manifest;
 * the Speech module is made through the app's own packages, as React Native makes it; then this
 * plays JavaScript's part: isAvailable, speak two verses, showNotification, and a press of the
 * notification's Pause button. Each SpeechProgress event is printed.
 * Run it with: mvn -q test -Dtest=ReadAloudExample
 */
package com.selvovex.scripturehabits

import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.selvovex.scripturehabits.speech.RunningApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadAloudExample {
    @Test
    fun readAloud() {
        val r = RunningApp()

        r.speech.isAvailable(r.js.promise("isAvailable"))
        // The platform engine finishes starting.
        r.engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        val verses = JavaOnlyArray.of(
            JavaOnlyMap.of("id", "gen-1-1", "text", "In the beginning God created the heaven and the earth."),
            JavaOnlyMap.of("id", "gen-1-2", "text", "And the earth was without form, and void."),
        )
        r.speech.speak(verses, 1.0, r.js.promise("speak"))
        r.speech.showNotification("Genesis 1", true)
        r.idle()

        // The notification appears as the service's foreground notification; its Pause is pressed.
        val notification = shadowOf(r.runStartedService()).lastForegroundNotification
        println("notification: ${notification.extras.getString("android.title")}, " +
            notification.actions.joinToString { it.title })
        notification.actions[1].actionIntent.send()
        r.runStartedService()

        r.js.settled.forEach(::println)
        r.js.events.forEach(::println)
    }
}
