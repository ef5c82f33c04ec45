package com.melroto.audiosunrisealarm

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melroto.audiosunrisealarm"])
class BootReceiverTest {
    @Test
    fun bootSetsTheNextAlarmOnlyWhenTheAlarmIsOn() {
        val context = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        fun boot() {
            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
        }
        Prefs.saveAlarm(context, false, 7, 0, 20, 50, 0L, Prefs.MODE_TARGET_AT, Prefs.WEEKDAYS_MASK)
        boot()
        assertNull(alarms.peekNextScheduledAlarm())
        Prefs.setEnabled(context, true)
        boot()
        val plan = AlarmScheduler.nextPlan(7, 0, 20, Prefs.MODE_TARGET_AT, Prefs.WEEKDAYS_MASK)
        assertEquals(plan.startAtMillis, alarms.peekNextScheduledAlarm()?.triggerAtTime)
    }
}
