package com.melroto.audiosunrisealarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melroto.audiosunrisealarm"])
class AlarmServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun alarmOnAndSoundsPlayable() {
        Prefs.saveAlarm(context, true, 6, 30, 90, 50, 0L, Prefs.MODE_START_AT, Prefs.ALL_DAYS_MASK)
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    private fun intent(action: String) = Intent(context, AlarmService::class.java).setAction(action)

    private fun start(action: String): ServiceController<AlarmService> =
        Robolectric.buildService(AlarmService::class.java, intent(action)).create().startCommand(0, 1)

    @Test
    fun testRunFadesTheBuiltInSoundInOverAMinuteAndSetsNoAlarm() {
        start(AlarmService.ACTION_TEST)
        val player = players.single()
        assertTrue(player.isPlaying)
        assertEquals(0f, shadowOf(player).leftVolume)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // Half of the one-minute test fade gives half of the 50% maximum.
        assertEquals(0.25f, shadowOf(player).leftVolume, 0.001f)
        assertEquals("Громкость: 25%", notifications.getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun alarmPlaysOnTheRaisedAlarmStreamAndSetsItsNextOccurrence() {
        val audio = context.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        start(AlarmService.ACTION_PLAY)
        assertTrue(players.single().isPlaying)
        // The player uses alarm usage, so the alarm stream is raised to the 50% maximum.
        assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.5f), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val next = AlarmScheduler.nextPlan(6, 30, 90, Prefs.MODE_START_AT, Prefs.ALL_DAYS_MASK).startAtMillis
        assertEquals(next, alarms.peekNextScheduledAlarm()?.triggerAtTime)
        assertEquals(next, Prefs.read(context).nextTriggerAtMillis)
    }

    @Test
    fun anUnplayableCustomSoundFallsBackToTheBuiltInOne() {
        val broken = "content://sounds/broken.mp3"
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), IOException("unplayable"))
        Prefs.saveSound(context, broken, "broken.mp3")
        start(AlarmService.ACTION_TEST)
        assertTrue(players.last().isPlaying)
        val settings = Prefs.read(context)
        assertNull(settings.soundUri)
        assertEquals("Встроенный alarm.mp3", settings.soundName)
    }

    @Test
    fun snoozeStopsAndSetsTheAlarmTenMinutesOn() {
        val service = start(AlarmService.ACTION_TEST).withIntent(intent(AlarmService.ACTION_SNOOZE)).startCommand(0, 2)
        assertEquals(ShadowSystem.currentTimeMillis() + 600_000L, alarms.peekNextScheduledAlarm()?.triggerAtTime)
        assertStopped(service)
    }

    @Test
    fun stopStopsAndSetsNothing() {
        val service = start(AlarmService.ACTION_TEST).withIntent(intent(AlarmService.ACTION_STOP)).startCommand(0, 2)
        assertNull(alarms.peekNextScheduledAlarm())
        assertStopped(service)
    }

    private fun assertStopped(service: ServiceController<AlarmService>) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
