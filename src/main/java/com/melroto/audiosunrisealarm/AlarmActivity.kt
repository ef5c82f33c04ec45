package com.melroto.audiosunrisealarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The screen that the playing alarm's notification opens, over the lock screen (see the manifest).
 */
class AlarmActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val now = Date()
        val size = (300 * resources.displayMetrics.density).toInt()
        val ring = SunriseRingView(this).apply {
            setContent("Аудиорассвет играет", SimpleDateFormat("HH:mm", Locale.getDefault()).format(now),
                SimpleDateFormat("EEEE, d MMMM", Locale("ru")).format(now))
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ring, LinearLayout.LayoutParams(size, size))
            addView(actionButton("Отложить", AlarmService.ACTION_SNOOZE))
            addView(actionButton("Остановить", AlarmService.ACTION_STOP))
        }
        setContentView(FrameLayout(this).apply {
            addView(SunriseMistView(this@AlarmActivity))
            addView(column)
        })
    }

    private fun actionButton(label: String, action: String) = Button(this).apply {
        text = label
        setOnClickListener {
            startService(Intent(this@AlarmActivity, AlarmService::class.java).setAction(action))
            finish()
        }
    }
}
