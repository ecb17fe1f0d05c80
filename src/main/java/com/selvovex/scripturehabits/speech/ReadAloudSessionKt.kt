/*
 * Adds an Intent extension that reads the media-button KeyEvent. It uses the typed
 * getParcelableExtra on API 33 and later and the deprecated untyped call before that.
 */
@file:JvmName("ReadAloudSessionKt")

package com.selvovex.scripturehabits.speech

import android.content.Intent
import android.os.Build
import android.view.KeyEvent

/** Reads the key event carried by a media-button intent. */
fun Intent.keyEvent(): KeyEvent? {
    return if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(Intent.EXTRA_KEY_EVENT)
    }
}
