/*
 * The React Native screen, opened from the launcher and from the read-aloud notification.
 */
package com.selvovex.scripturehabits

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    /** The name under which the JavaScript app registers its main component. */
    override fun getMainComponentName(): String = "ScriptureHabits"
}
