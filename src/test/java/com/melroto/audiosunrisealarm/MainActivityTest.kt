package com.melroto.audiosunrisealarm

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melroto.audiosunrisealarm"])
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))

    @Test
    fun savingWithTheAlarmOnStoresTheScreenAndSetsTheAlarmClock() {
        activity.window.decorView.tree().filterIsInstance<TimePicker>().single().apply { hour = 7; minute = 15 }
        activity.window.decorView.tree().filterIsInstance<SeekBar>().first().progress = 20
        activity.button("Полная громкость к этому времени").performClick()
        activity.button("Будни").performClick()
        activity.button("Будильник включён").performClick()
        activity.button("Сохранить").performClick()

        val plan = AlarmScheduler.nextPlan(7, 15, 20, Prefs.MODE_TARGET_AT, Prefs.WEEKDAYS_MASK)
        assertEquals(
            Prefs.AlarmSettings(true, 7, 15, 20, 50, plan.startAtMillis, Prefs.MODE_TARGET_AT, null, "Встроенный alarm.mp3", Prefs.WEEKDAYS_MASK),
            Prefs.read(activity),
        )
        assertEquals(plan.startAtMillis, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun savingWithTheAlarmOffStoresItOffAndCancelsTheAlarm() {
        AlarmScheduler.schedule(activity, System.currentTimeMillis() + 60_000L)
        activity.button("Сохранить").performClick()
        assertFalse(Prefs.read(activity).enabled)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun aPickedSoundIsKeptSavedAndShown() {
        val uri = Uri.parse("content://com.example.sounds/7")
        val names = RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf("rooster.ogg")))
        }
        shadowOf(activity.contentResolver).setCursor(uri, names)
        activity.button("Выбрать звук").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("audio/*", request.intent.type)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(uri, activity.contentResolver.persistedUriPermissions.single().uri)
        assertEquals(uri.toString(), Prefs.read(activity).soundUri)
        assertEquals("rooster.ogg", Prefs.read(activity).soundName)
        assertTrue(activity.window.decorView.tree().any { it is TextView && it.text == "Звук: rooster.ogg" })
    }

    @Test
    fun theTestButtonStartsATestRun() {
        activity.button("Проверить звук").performClick()
        val started = shadowOf(activity).nextStartedService
        assertEquals(AlarmService.ACTION_TEST, started.action)
        assertEquals(AlarmService::class.java.name, started.component?.className)
    }
}
