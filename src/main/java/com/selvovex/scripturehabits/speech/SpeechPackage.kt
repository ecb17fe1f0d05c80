/*
 * Registers SpeechModule with React Native; MainApplication lists this package.
 */
package com.selvovex.scripturehabits.speech

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Implements ReactPackage directly rather than BaseReactPackage, so NativeModules.find in the
 * tests creates all of its modules and picks the one whose name matches.
 */
class SpeechPackage : ReactPackage {
    /**
     * Each call makes a new SpeechModule bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(SpeechModule(reactContext))

    /**
     * The package adds no views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
