package com.melroto.audiosunrisealarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneId

/**
 * Plans the next alarm and sets it as an alarm clock that starts AlarmService.
 */
object AlarmScheduler {
    data class Plan(val startAtMillis: Long)

    /**
     * Takes the first day from today on, in local time, that is in daysMask (bit 0 Monday to bit 6
     * Sunday) and whose start is still ahead. MODE_TARGET_AT reaches full volume at hour:minute, so
     * its start is fadeMinutes earlier.
     */
    fun nextPlan(hour: Int, minute: Int, fadeMinutes: Int, mode: String, daysMask: Int): Plan {
        val now = System.currentTimeMillis()
        val lead = if (mode == Prefs.MODE_TARGET_AT) fadeMinutes * 60_000L else 0L
        val zone = ZoneId.systemDefault()
        var day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        while (true) {
            val start = day.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli() - lead
            if (daysMask and (1 shl (day.dayOfWeek.value - 1)) != 0 && start > now) return Plan(start)
            day = day.plusDays(1)
        }
    }

    /**
     * Every call uses the same pending intent, so a new time replaces the one set before.
     */
    fun schedule(context: Context, triggerAtMillis: Long) {
        val show = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        context.getSystemService(AlarmManager::class.java)
            .setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, show), playIntent(context))
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(playIntent(context))
    }

    private fun playIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmService::class.java).setAction(AlarmService.ACTION_PLAY)
        return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
