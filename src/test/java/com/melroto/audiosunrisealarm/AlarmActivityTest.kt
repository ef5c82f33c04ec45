package com.melroto.audiosunrisealarm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    @Test
    fun eachButtonSendsItsActionToTheServiceAndCloses() {
        for ((label, action) in listOf("Отложить" to AlarmService.ACTION_SNOOZE, "Остановить" to AlarmService.ACTION_STOP)) {
            val activity = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
            activity.button(label).performClick()
            val sent = shadowOf(activity).nextStartedService
            assertEquals(action, sent.action)
            assertEquals(AlarmService::class.java.name, sent.component?.className)
            assertTrue(activity.isFinishing)
        }
    }
}
