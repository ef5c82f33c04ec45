/*
 * After a reboot, recomputes the next alarm from saved settings and schedules it again if the
 * alarm is enabled.
 */
package com.melroto.audiosunrisealarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other broadcast delivered here is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val settings = Prefs.read(context)
        if (!settings.enabled) return
        val nextAlarm = AlarmScheduler.nextPlan(settings.hour, settings.minute, settings.fadeMinutes, settings.mode, settings.daysMask)
        Prefs.setNextTrigger(context, nextAlarm.startAtMillis)
        AlarmScheduler.schedule(context, nextAlarm.startAtMillis)
    }
}
