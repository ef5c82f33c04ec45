/*
 * Stores the alarm configuration in one private SharedPreferences file and reads it back as an
 * immutable AlarmSettings snapshot. read fills every field and uses a default for each missing
 * key. saveAlarm writes all the schedule fields together, while saveSound, setEnabled and
 * setNextTrigger each touch only their own keys, so saving a schedule leaves the chosen sound as
 * it was. Every write goes through apply(), which updates the in-memory copy at once and writes to
 * disk in the background. A days mask of zero is widened to all days both when it is saved and
 * when it is read.
 */
package com.melroto.audiosunrisealarm

import android.content.Context

object Prefs {
    /**
     * Mode is stored as a plain string, and read falls back to MODE_START_AT when no mode is
     * stored.
     */
    const val MODE_START_AT = "start_at"
    const val MODE_TARGET_AT = "target_at"
    const val WEEKDAYS_MASK = 31    // bits 0–4
    const val WEEKEND_MASK  = 96    // bits 5–6
    /**
     * WEEKDAYS_MASK and WEEKEND_MASK together make ALL_DAYS_MASK (31 + 96 = 127), which is also
     * the value that replaces an empty mask.
     */
    const val ALL_DAYS_MASK = 127   // every day

    /**
     * Every method opens this same file name, so they all share one store.
     */
    private const val NAME = "audio_sunrise_alarm"
    private const val KEY_ENABLED       = "enabled"
    private const val KEY_HOUR          = "hour"
    private const val KEY_MINUTE        = "minute"
    private const val KEY_FADE_MINUTES  = "fade_minutes"
    private const val KEY_MAX_VOLUME    = "max_volume"
    private const val KEY_NEXT_TRIGGER  = "next_trigger"
    private const val KEY_MODE          = "mode"
    private const val KEY_SOUND_URI     = "sound_uri"
    private const val KEY_SOUND_NAME    = "sound_name"
    private const val KEY_DAYS_MASK     = "days_mask"

    /**
     * On a fresh install this returns a disabled alarm at 6:30 with a 90-minute fade, 50 percent
     * volume, trigger time 0 and all days selected.
     */
    fun read(context: Context): AlarmSettings {
        val p = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return AlarmSettings(
            enabled           = p.getBoolean(KEY_ENABLED, false),
            hour              = p.getInt(KEY_HOUR, 6),
            minute            = p.getInt(KEY_MINUTE, 30),
            fadeMinutes       = p.getInt(KEY_FADE_MINUTES, 90),
            maxVolumePercent  = p.getInt(KEY_MAX_VOLUME, 50),
            nextTriggerAtMillis = p.getLong(KEY_NEXT_TRIGGER, 0L),
            mode              = p.getString(KEY_MODE, MODE_START_AT) ?: MODE_START_AT,
            soundUri          = p.getString(KEY_SOUND_URI, null),
            soundName         = p.getString(KEY_SOUND_NAME, "Встроенный alarm.mp3") ?: "Встроенный alarm.mp3",
            daysMask          = p.getInt(KEY_DAYS_MASK, ALL_DAYS_MASK).let { if (it == 0) ALL_DAYS_MASK else it }
        )
    }

    /**
     * Writes the schedule fields in one editor, so they land together; the sound keys are not
     * changed.
     */
    fun saveAlarm(
        context: Context,
        enabled: Boolean,
        hour: Int,
        minute: Int,
        fadeMinutes: Int,
        maxVolumePercent: Int,
        nextTriggerAtMillis: Long,
        mode: String,
        daysMask: Int
    ) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_HOUR, hour)
            .putInt(KEY_MINUTE, minute)
            .putInt(KEY_FADE_MINUTES, fadeMinutes)
            .putInt(KEY_MAX_VOLUME, maxVolumePercent)
            .putLong(KEY_NEXT_TRIGGER, nextTriggerAtMillis)
            .putString(KEY_MODE, mode)
            .putInt(KEY_DAYS_MASK, daysMask.let { if (it == 0) ALL_DAYS_MASK else it })
            .apply()
    }

    /**
     * A null uri clears the stored URI, and read then returns null for soundUri.
     */
    fun saveSound(context: Context, uri: String?, name: String) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_SOUND_URI, uri)
            .putString(KEY_SOUND_NAME, name)
            .apply()
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Updates only the trigger time, so it can be rescheduled without rewriting the other
     * settings.
     */
    fun setNextTrigger(context: Context, triggerAtMillis: Long) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putLong(KEY_NEXT_TRIGGER, triggerAtMillis).apply()
    }

    /**
     * The snapshot built by read; nextTriggerAtMillis is 0 when no trigger has been stored.
     */
    data class AlarmSettings(
        val enabled: Boolean,
        val hour: Int,
        val minute: Int,
        val fadeMinutes: Int,
        val maxVolumePercent: Int,
        val nextTriggerAtMillis: Long,
        val mode: String,
        val soundUri: String?,
        val soundName: String,
        val daysMask: Int
    )
}
