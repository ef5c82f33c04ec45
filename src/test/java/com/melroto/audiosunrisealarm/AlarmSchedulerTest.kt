package com.melroto.audiosunrisealarm

import android.app.AlarmManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melroto.audiosunrisealarm"])
class AlarmSchedulerTest {
    /** Local time on a day of January 2030; the 7th is a Monday. */
    private fun at(day: Int, hour: Int, minute: Int) =
        LocalDateTime.of(2030, 1, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun plan(hour: Int, minute: Int, mode: String, days: Int = Prefs.ALL_DAYS_MASK) =
        AlarmScheduler.nextPlan(hour, minute, 30, mode, days).startAtMillis

    @Before
    fun mondayNoon() {
        SystemClock.setCurrentTimeMillis(at(7, 12, 0))
    }

    @Test
    fun startAtStartsAtTheTimeAndTargetAtAFadeEarlier() {
        assertEquals(at(7, 13, 0), plan(13, 0, Prefs.MODE_START_AT))
        assertEquals(at(7, 12, 30), plan(13, 0, Prefs.MODE_TARGET_AT))
    }

    @Test
    fun aStartAlreadyPastMovesToTheNextDay() {
        assertEquals(at(8, 11, 0), plan(11, 0, Prefs.MODE_START_AT))
        // Full volume at 12:10 is still ahead, but its start at 11:40 is not.
        assertEquals(at(8, 11, 40), plan(12, 10, Prefs.MODE_TARGET_AT))
    }

    @Test
    fun daysOutsideTheMaskAreSkipped() {
        assertEquals(at(12, 13, 0), plan(13, 0, Prefs.MODE_START_AT, Prefs.WEEKEND_MASK))
    }

    @Test
    fun oneAlarmClockStartsTheServiceUntilCancelled() {
        val context = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        AlarmScheduler.schedule(context, at(7, 13, 0))
        AlarmScheduler.schedule(context, at(8, 13, 0))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at(8, 13, 0), alarm.triggerAtTime)
        val play = shadowOf(alarm.operation)
        assertTrue(play.isForegroundService)
        assertEquals(AlarmService.ACTION_PLAY, play.savedIntent.action)
        assertEquals(AlarmService::class.java.name, play.savedIntent.component?.className)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.showIntent).savedIntent.component?.className)
        AlarmScheduler.cancel(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
