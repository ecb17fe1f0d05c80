/*
 * Keeps one process-wide MediaSessionCompat, created lazily by get, which the service's
 * notification uses through token and which publishes the title, play state and position of the
 * chapter being read. setState and setProgress update the shared fields and call publish, which
 * rebuilds the metadata and playback state from them. setState first freezes the estimated
 * position, so a pause keeps the last spot. Media keys, transport controls, custom actions and the
 * audio-becoming-noisy broadcast all become command strings for SpeechModule, and the noisy
 * receiver is registered only while playing. The Intent extension keyEvent reads the media-button
 * KeyEvent, by the typed getParcelableExtra on API 33 and later and the deprecated untyped call
 * before that.
 */
package com.selvovex.scripturehabits.speech

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import com.selvovex.scripturehabits.R

/** Reads the key event carried by a media-button intent. */
fun Intent.keyEvent(): KeyEvent? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(Intent.EXTRA_KEY_EVENT)
    }
}

/**
 * The Scripture Habits [MediaSessionCompat], shared between the foreground-service
 * notification and [SpeechModule]'s playback.
 *
 * Its metadata and play/pause state reflect the chapter being read aloud, and
 * its callbacks forward media buttons and transport controls to [SpeechModule].
 */
object ReadAloudSession {
    /**
     * Custom action ids are published in the playback state and matched in onCustomAction to the
     * back and ahead commands.
     */
    const val CUSTOM_BACK = "back15"
    const val CUSTOM_AHEAD = "ahead15"

    // Background color of the generated artwork.
    private const val ART_BACKGROUND = 0xFF2F5D62.toInt()

    /**
     * Created once by get and then reused; every public entry point calls get first, so the
     * session exists before anything is published.
     */
    private var session: MediaSessionCompat? = null
    private var appContext: Context? = null
    private var title = "Scripture Habits"
    private var isPlaying = false
    private var progressMs = 0L // position at `progressAt`
    /**
     * A value of -1 means the length is unknown; publish then leaves out the duration and reports
     * the position as unknown.
     */
    private var durationMs = -1L
    private var progressAt = 0L // SystemClock.elapsedRealtime() at the update
    /**
     * True when the last progress update said playback is advancing; together with isPlaying it
     * decides whether the position is extrapolated.
     */
    private var progressMoving = false
    /**
     * Tracks registration so that the noisy receiver is registered and unregistered at most once
     * each.
     */
    private var noisyRegistered = false
    private var cachedArt: Bitmap? = null

    // Pause when headphones/Bluetooth disconnect (audio "becoming noisy").
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                // Unplugging headphones sends a pause through the same path as the notification's
                // Pause button.
                SpeechModule.sendRemoteCommand(context, "pause")
            }
        }
    }

    fun get(context: Context): MediaSessionCompat {
        // Returns an existing session without touching any state.
        session?.let { return it }
        // Using the application context keeps the process-wide session from holding on to an
        // Activity.
        val app = context.applicationContext
        appContext = app
        val buttonReceiver =
            ComponentName(app, RemoteButtonReceiver::class.java)
        // RemoteButtonReceiver is given as the media button receiver component, and the pending
        // intent argument is null.
        val mediaSession = MediaSessionCompat(app, "ScriptureHabitsReading", buttonReceiver, null)

        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                SpeechModule.sendRemoteCommand(app, "play")
            }
            override fun onPause() {
                SpeechModule.sendRemoteCommand(app, "pause")
            }
            override fun onStop() {
                SpeechModule.sendRemoteCommand(app, "stop")
            }
            override fun onSkipToNext() {
                SpeechModule.sendRemoteCommand(app, "nextVerse")
            }
            override fun onSkipToPrevious() {
                SpeechModule.sendRemoteCommand(app, "previousVerse")
            }
            override fun onFastForward() {
                SpeechModule.sendRemoteCommand(app, "ahead")
            }
            override fun onRewind() {
                SpeechModule.sendRemoteCommand(app, "back")
            }
            // Custom action ids other than the two constants are ignored.
            override fun onCustomAction(action: String, extras: Bundle?) {
                when (action) {
                    CUSTOM_BACK -> SpeechModule.sendRemoteCommand(app, "back")
                    CUSTOM_AHEAD -> SpeechModule.sendRemoteCommand(app, "ahead")
                }
            }
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                // Intents without a key event go to the default handling.
                val event = mediaButtonEvent.keyEvent() ?: return super.onMediaButtonEvent(mediaButtonEvent)
                // Only the first down event of a press is acted on here. Key up and auto-repeat
                // events fall through to the default handling, while next and previous are sent
                // straight to the skip callbacks and consumed.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            onSkipToNext()
                            return true
                        }
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            onSkipToPrevious()
                            return true
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent)
            }
        })

        // The session is stored before setState runs. Otherwise the get inside setState and
        // publish would find no session and try to create another one.
        session = mediaSession
        // Publish the initial paused state.
        setState(app, title, playing = false)
        // The session is activated only after its first paused state has been published.
        mediaSession.isActive = true
        return mediaSession
    }

    fun setState(context: Context, newTitle: String, playing: Boolean) {
        get(context) // make sure the session exists
        // This must run before isPlaying changes, because currentProgress reads the old flag.
        // Example: playing and moving with progressMs 10000 set 3000 ms ago, a pause freezes
        // progressMs at 13000 with progressAt set to now.
        progressMs = currentProgress()
        progressAt = SystemClock.elapsedRealtime()
        title = newTitle
        isPlaying = playing
        publish(context)
    }

    /** Updates the playback position and length shown by the session. */
    fun setProgress(
        context: Context,
        positionMs: Long,
        lengthMs: Long,
        moving: Boolean,
    ) {
        get(context)
        // A length of zero or less is stored as it is, and publish treats it as unknown.
        durationMs = lengthMs
        // Negative positions are clamped to 0.
        progressMs = positionMs.coerceAtLeast(0L)
        progressAt = SystemClock.elapsedRealtime()
        progressMoving = moving
        publish(context)
    }

    /**
     * Example: progressMs 5000 set 2000 ms ago while playing and moving with durationMs 6000 gives
     * an estimate of 7000, which is capped to 6000. With durationMs -1 it stays 7000.
     */
    private fun currentProgress(): Long {
        val elapsed = if (isPlaying && progressMoving) {
            SystemClock.elapsedRealtime() - progressAt
        } else {
            0L
        }
        val estimated = progressMs + elapsed
        return if (durationMs > 0) estimated.coerceAtMost(durationMs) else estimated
    }

    private fun publish(context: Context) {
        // Metadata and playback state are rebuilt in full from the shared fields on every call.
        val mediaSession = get(context)
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Scripture Habits")
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Scripture Habits")
            // Generated artwork.
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, appArt(context))
        // The duration is included only when it is known.
        if (durationMs > 0) {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
        }
        mediaSession.setMetadata(metadataBuilder.build())
        // The position, a speed of 1 or 0, and progressAt as the update time on the
        // elapsedRealtime clock let controllers extrapolate the position the same way
        // currentProgress does.
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_REWIND or
                    PlaybackStateCompat.ACTION_FAST_FORWARD,
            )
            .setState(
                if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                if (durationMs > 0) progressMs else PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                if (isPlaying && progressMoving) 1f else 0f,
                progressAt,
            )
        // The back and ahead custom actions appear as extra buttons on controllers that show
        // custom actions.
        stateBuilder.addCustomAction(
            PlaybackStateCompat.CustomAction.Builder(
                CUSTOM_BACK,
                "Back 15 seconds",
                R.drawable.ic_replay_15,
            ).build()
        )
        stateBuilder.addCustomAction(
            PlaybackStateCompat.CustomAction.Builder(
                CUSTOM_AHEAD,
                "Ahead 15 seconds",
                R.drawable.ic_forward_15,
            ).build()
        )
        mediaSession.setPlaybackState(stateBuilder.build())
        // The noisy watch follows the playing flag, so the receiver is registered only while
        // reading.
        setNoisyWatch(context, isPlaying)
    }

    /** Token the notification's MediaStyle/MediaSession template needs. */
    fun token(context: Context): MediaSessionCompat.Token = get(context).sessionToken

    private fun setNoisyWatch(context: Context, watch: Boolean) {
        val app = context.applicationContext
        if (watch && !noisyRegistered) {
            // Registered on the application context, so the registration does not depend on the
            // caller's context.
            ContextCompat.registerReceiver(
                app,
                noisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            noisyRegistered = true
        } else if (!watch && noisyRegistered) {
            // Unregister failures are swallowed, and the flag is cleared either way.
            try {
                app.unregisterReceiver(noisyReceiver)
            } catch (_: Exception) {
                // Not registered.
            }
            noisyRegistered = false
        }
    }

    /** Solid-colored artwork, created once and cached. */
    private fun appArt(context: Context): Bitmap {
        cachedArt?.let { return it }
        // Example: the first call creates a 64 by 64 bitmap filled with ART_BACKGROUND, and later
        // calls return that same bitmap.
        return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).drawColor(ART_BACKGROUND)
            cachedArt = bitmap
        }
    }
}
