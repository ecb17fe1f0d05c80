/*
 * The media-button receiver that ReadAloudSession names. A press reaches it only when no session
 * is reading, so play, play/pause and the headset button all ask to play. Only the first key-down
 * of a press is acted on, and it becomes the same command word that the session's callback sends.
 */
package com.selvovex.scripturehabits.speech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

class RemoteButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
        val event = intent.keyEvent() ?: return
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return
        val command = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK -> "play"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
            KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "nextVerse"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "previousVerse"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "ahead"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "back"
            else -> return
        }
        SpeechModule.sendRemoteCommand(context, command)
    }
}
