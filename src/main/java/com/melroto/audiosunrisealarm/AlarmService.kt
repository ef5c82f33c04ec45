/*
 * Plays a looping alarm sound as a foreground service, raising its volume linearly from silence to
 * a set ceiling over the fade period while a full-screen notification shows the current level.
 * Each start command is routed by its action: stop, snooze, test, or anything else, including a
 * null intent, starts a real alarm. startAlarm rearms the next occurrence through AlarmScheduler,
 * then takes a wake lock, lifts the alarm stream, goes foreground and starts a MediaPlayer whose
 * volume fadeRunnable steps once a second on the main looper. stopPlayback tears down the player,
 * the fade callback and the wake lock together before each restart and on stop or destroy.
 */
package com.melroto.audiosunrisealarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import kotlin.math.roundToInt

class AlarmService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var startedAtMillis = 0L
    private var fadeDurationMillis = 0L
    /**
     * Scalar passed to MediaPlayer.setVolume, relative to the alarm stream volume and kept in
     * 0.01..1; set from the stored percentage on each start.
     */
    private var maxAppVolume = 0.5f

    /**
     * Volume comes from wall-clock time since start rather than from counted steps, so a late tick
     * still lands on the right level. Example: a 30 minute fade with a 60 percent ceiling gives
     * 1,800,000 ms and 0.6; after 15 minutes progress is 0.5 and volume 0.3, shown as 30%. Once
     * progress reaches 1 it keeps reposting at full volume until stopPlayback removes it.
     */
    private val fadeRunnable = object : Runnable {
        override fun run() {
            // Returns without reposting once stopPlayback has cleared the player, which ends the
            // loop.
            val player = mediaPlayer ?: return
            val elapsed = System.currentTimeMillis() - startedAtMillis
            // A zero fade duration jumps straight to full volume instead of dividing by zero.
            val progress = if (fadeDurationMillis > 0) {
                (elapsed.toFloat() / fadeDurationMillis.toFloat()).coerceIn(0f, 1f)
            } else {
                1f
            }
            val volume = maxAppVolume * progress
            player.setVolume(volume, volume)
            updateNotification(volume)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered when the system restarts a sticky service, falls to the else
        // branch and starts a real alarm.
        when (intent?.action) {
            ACTION_STOP -> stopAlarm()
            ACTION_SNOOZE -> snoozeAlarm()
            ACTION_TEST -> startAlarm(testMode = true)
            else -> startAlarm(testMode = false)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        stopPlayback()
        super.onDestroy()
    }

    private fun startAlarm(testMode: Boolean) {
        // Releases any player and wake lock from an earlier start, so a repeated command does not
        // leave two players running.
        stopPlayback()
        val settings = Prefs.read(this)
        // Test runs use a one-minute fade and skip the rescheduling below.
        val durationMinutes = if (testMode) 1 else settings.fadeMinutes
        val targetPercent = settings.maxVolumePercent.coerceIn(1, 100)
        // The next occurrence is armed before playback begins, so it is in place even if the sound
        // then fails to play.
        if (!testMode && settings.enabled) {
            val nextAlarm = AlarmScheduler.nextPlan(settings.hour, settings.minute, settings.fadeMinutes, settings.mode, settings.daysMask)
            Prefs.setNextTrigger(this, nextAlarm.startAtMillis)
            AlarmScheduler.schedule(this, nextAlarm.startAtMillis)
        }
        fadeDurationMillis = durationMinutes * 60_000L
        maxAppVolume = (targetPercent / 100f).coerceIn(0.01f, 1f)
        startedAtMillis = System.currentTimeMillis()

        acquireWakeLock()
        // Only ever raises the alarm stream, which the player plays on, never lowers it.
        liftAlarmStreamVolume(targetPercent)
        // Goes foreground with a 0% notification before the player is prepared, since prepare runs
        // synchronously and can throw.
        startForeground(NOTIFICATION_ID, buildNotification(0f))

        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            if (settings.soundUri.isNullOrBlank()) {
                val assetDescriptor = resources.openRawResourceFd(R.raw.default_alarm)
                player.setDataSource(
                    assetDescriptor.fileDescriptor,
                    assetDescriptor.startOffset,
                    assetDescriptor.length,
                )
                assetDescriptor.close()
            } else {
                player.setDataSource(this, Uri.parse(settings.soundUri))
            }
            player.prepare()
            player.isLooping = true
            // Starts muted; fadeRunnable sets the first real volume on its immediate first run.
            player.setVolume(0f, 0f)
            player.start()
            handler.post(fadeRunnable)
        } catch (_: Exception) {
            stopPlayback()
            // When even the built-in sound fails there is nothing left to try, so the service
            // drops its notification and stops.
            if (settings.soundUri.isNullOrBlank()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } else {
                // The custom sound could not be played: switch to the built-in one and retry.
                Prefs.saveSound(this, null, "Встроенный alarm.mp3")
                startAlarm(testMode = testMode)
            }
        }
    }

    private fun stopAlarm() {
        stopPlayback()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun snoozeAlarm() {
        // Example: snoozing at 07:00:00 stores and schedules 07:10:00, then ends the current
        // alarm.
        val snoozeAt = System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L
        Prefs.setNextTrigger(this, snoozeAt)
        AlarmScheduler.schedule(this, snoozeAt)
        stopAlarm()
    }

    /**
     * Removes the fade callback first so it cannot fire against a released player, then stops and
     * releases the player and the wake lock; each step is skipped when there is nothing to
     * release, so repeated calls are harmless.
     */
    private fun stopPlayback() {
        handler.removeCallbacks(fadeRunnable)
        mediaPlayer?.let { player ->
            if (player.isPlaying) player.stop()
            player.release()
        }
        mediaPlayer = null
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(PowerManager::class.java)
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "AudioSunriseAlarm:playback",
        ).also {
            // Not reference counted, so the single release in stopPlayback frees it however many
            // times acquire ran; the 120 minute timeout caps how long the CPU stays awake if it is
            // never released.
            it.setReferenceCounted(false)
            it.acquire(120 * 60_000L)
        }
    }

    private fun liftAlarmStreamVolume(targetPercent: Int) {
        val audioManager = getSystemService(AudioManager::class.java)
        val maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // Example: a stream maximum of 7 at 60 percent gives 4.2, rounded to 4; coerceAtLeast
        // keeps at least one step for very small percentages.
        val target = (maxStreamVolume * targetPercent / 100f).roundToInt().coerceAtLeast(1)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        if (current < target) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
        }
    }

    private fun updateNotification(currentVolume: Float) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(currentVolume))
    }

    private fun buildNotification(currentVolume: Float): Notification {
        // Rebuilt every second from fadeRunnable; setSilent keeps these reposts from making sound.
        val percent = (currentVolume * 100).roundToInt()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Аудиорассвет играет")
            .setContentText("Громкость: $percent%")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(alarmScreenPendingIntent(), true)
            .setContentIntent(alarmScreenPendingIntent())
            .addAction(0, "Отложить", snoozePendingIntent())
            .addAction(0, "Остановить", stopPendingIntent())
            .build()
    }

    private fun alarmScreenPendingIntent(): PendingIntent {
        val intent = Intent(this, AlarmActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request codes 98, 99 and 100 keep the activity, stop and snooze PendingIntents distinct
        // from each other.
        return PendingIntent.getActivity(
            this,
            98,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun stopPendingIntent(): PendingIntent {
        val intent = Intent(this, AlarmService::class.java).setAction(ACTION_STOP)
        return PendingIntent.getService(this, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun snoozePendingIntent(): PendingIntent {
        val intent = Intent(this, AlarmService::class.java).setAction(ACTION_SNOOZE)
        return PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Audio Sunrise Alarm",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Полноэкранный будильник с плавным пробуждением"
            // The channel has no sound or vibration of its own, so the only audible alarm comes
            // from the MediaPlayer.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_STOP = "com.melroto.audiosunrisealarm.STOP"
        const val ACTION_SNOOZE = "com.melroto.audiosunrisealarm.SNOOZE"
        const val ACTION_TEST = "com.melroto.audiosunrisealarm.TEST"
        const val ACTION_PLAY = "com.melroto.audiosunrisealarm.PLAY"

        private const val CHANNEL_ID = "audio_sunrise_alarm_fullscreen_v1"
        private const val SNOOZE_MINUTES = 10
        private const val NOTIFICATION_ID = 1001
    }
}
