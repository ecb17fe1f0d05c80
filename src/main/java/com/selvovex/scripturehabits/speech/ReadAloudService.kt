/*
 * Runs a foreground service whose media-style notification mirrors the read-aloud state and turns
 * its buttons back into commands. Callers use the companion's show, wakeApp and hide. show and
 * wakeApp start the service through startForegroundService. onStartCommand then either forwards a
 * button's command string to SpeechModule or, when the intent has no action, records the title and
 * playing flag, updates ReadAloudSession and rebuilds the notification. Every notification button
 * is a PendingIntent back to this same service carrying one of the action constants, and lastTitle
 * is the state shared between hide, the wake path and state updates.
 */
package com.selvovex.scripturehabits.speech

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.selvovex.scripturehabits.MainActivity
import com.selvovex.scripturehabits.R
import com.facebook.react.ReactApplication

/**
 * Foreground service + media-style notification that shows while a chapter is
 * being read aloud.
 *
 * Notification controls are sent straight to [SpeechModule].
 */
class ReadAloudService : Service() {

    companion object {
        private const val CHANNEL_ID = "read_aloud"
        /**
         * The same id goes to every startForeground call, so each rebuild replaces the one
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 4107

        /**
         * These action strings tell onStartCommand which button fired; an intent with none of them
         * is treated as a state update.
         */
        private const val ACTION_PLAY = "com.selvovex.scripturehabits.READ_ALOUD_PLAY"
        private const val ACTION_PAUSE = "com.selvovex.scripturehabits.READ_ALOUD_PAUSE"
        private const val ACTION_STOP = "com.selvovex.scripturehabits.READ_ALOUD_STOP"
        private const val ACTION_WAKE = "com.selvovex.scripturehabits.READ_ALOUD_WAKE"
        private const val ACTION_BACK = "com.selvovex.scripturehabits.READ_ALOUD_BACK"
        private const val ACTION_AHEAD = "com.selvovex.scripturehabits.READ_ALOUD_AHEAD"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_PLAYING = "playing"

        /**
         * Holds the title from the last state update so that hide and the wake path can reuse it.
         * It lives in the companion, so it outlasts a single service instance within the process.
         */
        private var lastTitle = "Scripture Habits"

        /** Show / update the notification. */
        fun show(context: Context, title: String, isPlaying: Boolean) {
            // This intent has no action, so onStartCommand takes its else branch and reads these
            // two extras.
            val intent = Intent(context, ReadAloudService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_PLAYING, isPlaying)
            try {
                // Starting a foreground service can throw. Every exception is swallowed here, so
                // the caller gets no error and no notification appears.
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {
                // Ignored.
            }
        }

        /** Wake the paused React context: promote the notification first. */
        fun wakeApp(context: Context) {
            // The wake action makes the service go foreground before it restarts the React host.
            val intent = Intent(context, ReadAloudService::class.java)
                .setAction(ACTION_WAKE)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {
                // Ignored.
            }
        }

        fun hide(context: Context) {
            // Stopping the service removes its foreground notification. The session is then left
            // paused under the last known title.
            context.stopService(Intent(context, ReadAloudService::class.java))
            ReadAloudSession.setState(context, lastTitle, playing = false)
        }

        private fun ensureChannel(context: Context) {
            // Notification channels exist only from Android O, so on older versions there is
            // nothing to create.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)
                // Checking first skips creating the channel again on every notification update.
                if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                    // IMPORTANCE_LOW: shows in the shade + lock screen but never
                    // makes a sound or peeks onto the screen.
                    val channel = NotificationChannel(
                        CHANNEL_ID,
                        "Reading aloud",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "Shows while a chapter is being read aloud"
                        setShowBadge(false)
                    }
                    manager.createNotificationChannel(channel)
                }
            }
        }
    }

    /**
     * Nothing binds to this service; it is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every branch returns START_NOT_STICKY, so the system does not restart the service if the
        // process is killed.
        when (intent?.action) {
            ACTION_PAUSE -> {
                // This branch does not redraw the notification itself; the new state arrives
                // through a later show call.
                SpeechModule.sendRemoteCommand(this, "pause")
                return START_NOT_STICKY
            }
            ACTION_PLAY -> {
                // Headless resume: no Activity launch, just continue speech.
                SpeechModule.sendRemoteCommand(this, "play")
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                SpeechModule.sendRemoteCommand(this, "stop")
                // stopSelf ends the service, and with it the foreground notification, after the
                // stop command has been forwarded.
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_BACK -> {
                SpeechModule.sendRemoteCommand(this, "back")
                return START_NOT_STICKY
            }
            ACTION_AHEAD -> {
                SpeechModule.sendRemoteCommand(this, "ahead")
                return START_NOT_STICKY
            }
            ACTION_WAKE -> {
                // Promote to foreground (the startForegroundService contract
                // requires it), then bring the paused context back.
                showNotification(lastTitle, isPlaying = true, status = "Starting…")
                // reactHost may be null, in which case the wake only shows the notification.
                (application as ReactApplication).reactHost?.start()
                return START_NOT_STICKY
            }
            else -> {
                // Defaults cover a start intent without extras: the title becomes Reading aloud
                // and playing becomes true.
                val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Reading aloud"
                val isPlaying = intent?.getBooleanExtra(EXTRA_PLAYING, true) ?: true
                lastTitle = title
                ReadAloudSession.setState(this, title, isPlaying)
                // Example: show(ctx, "Genesis 1", false) arrives here with the status Paused and a
                // Play button. setOngoing gets false, so the user can swipe the notification away.
                showNotification(title, isPlaying, if (isPlaying) "Reading aloud" else "Paused")
                return START_NOT_STICKY
            }
        }
    }

    /**
     * Builds the notification and promotes the service to the foreground with it. It is called on
     * every state update and on wake, always under NOTIFICATION_ID.
     */
    private fun showNotification(title: String, isPlaying: Boolean, status: String) {
        ensureChannel(this)

        // Tapping the notification opens the app.
        val openIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12, and FLAG_UPDATE_CURRENT
        // refreshes the existing intent for request code 0.
        val contentPending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Only one of Play and Pause is shown at a time, chosen by the playing flag, and each has
        // its own request code.
        val playPauseAction = if (isPlaying) {
            NotificationCompat.Action(
                R.drawable.ic_media_pause,
                "Pause",
                serviceIntent(ACTION_PAUSE, 1),
            )
        } else {
            NotificationCompat.Action(
                R.drawable.ic_media_play,
                "Play",
                serviceIntent(ACTION_PLAY, 2),
            )
        }

        // Swiping the notification away sends the same stop as the Stop button, because both use
        // ACTION_STOP with request code 3. The actions are added in the order back, play/pause,
        // ahead, stop, so the compact view's indices 0, 1 and 2 show every button except Stop.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(status)
            .setContentIntent(contentPending)
            .setDeleteIntent(serviceIntent(ACTION_STOP, 3))
            .setOngoing(isPlaying)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .addAction(
                NotificationCompat.Action(
                    R.drawable.ic_replay_15,
                    "Back 15 seconds",
                    serviceIntent(ACTION_BACK, 4),
                )
            )
            .addAction(playPauseAction)
            .addAction(
                NotificationCompat.Action(
                    R.drawable.ic_forward_15,
                    "Ahead 15 seconds",
                    serviceIntent(ACTION_AHEAD, 5),
                )
            )
            .addAction(
                NotificationCompat.Action(
                    R.drawable.ic_media_close,
                    "Stop",
                    serviceIntent(ACTION_STOP, 3),
                )
            )
            // Media-style template tied to the shared reading session.
            .setStyle(
                MediaStyle()
                    .setMediaSession(ReadAloudSession.token(this))
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()

        // From Android Q the foreground service type is passed explicitly as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Sends the button back to this service with its action string. Distinct request codes keep
     * the PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes an existing one.
     */
    private fun serviceIntent(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, ReadAloudService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
