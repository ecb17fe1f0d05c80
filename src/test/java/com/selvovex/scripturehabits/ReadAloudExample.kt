/*
 * The start: Robolectric plays the Android host and creates MainApplication from the manifest;
 * the Speech module is made through the app's own packages, as React Native makes it; then this
 * plays JavaScript's part: isAvailable, speak two verses, showNotification, and a press of the
 * notification's Pause button. Each SpeechProgress event is printed.
 * Run it with: mvn -q test -Dtest=ReadAloudExample
 */
package com.selvovex.scripturehabits

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.NativeModules
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.selvovex.scripturehabits.speech.ReadAloudService
import com.selvovex.scripturehabits.speech.SpeechModule
import com.selvovex.scripturehabits.stubs.JavaScriptStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReadAloudExample {
    @Test
    fun readAloud() {
        val app = RuntimeEnvironment.getApplication()
        val js = JavaScriptStandIn(app)
        val speech = NativeModules.find(app as MainApplication, js, "Speech") as SpeechModule

        speech.isAvailable(js.promise("isAvailable"))
        // The platform engine finishes starting.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val verses = JavaOnlyArray.of(
            JavaOnlyMap.of("id", "gen-1-1", "text", "In the beginning God created the heaven and the earth."),
            JavaOnlyMap.of("id", "gen-1-2", "text", "And the earth was without form, and void."),
        )
        speech.speak(verses, 1.0, js.promise("speak"))
        speech.showNotification("Genesis 1", true)
        shadowOf(Looper.getMainLooper()).idle()

        // The notification appears as the service's foreground notification; its Pause is pressed.
        val shown = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ReadAloudService::class.java, shown).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        println("notification: ${notification.extras.getString("android.title")}, " +
            notification.actions.joinToString { it.title })
        val pause = shadowOf(notification.actions[1].actionIntent).savedIntent
        Robolectric.buildService(ReadAloudService::class.java, pause).create().startCommand(0, 2)

        js.settled.forEach(::println)
        js.events.forEach(::println)
    }
}
