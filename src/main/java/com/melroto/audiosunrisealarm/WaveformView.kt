/*
 * Draws a fixed decorative waveform of 42 rounded vertical bars, evenly spaced and centred on the
 * midline, with heights that follow a sine of the bar index.
 */
package com.melroto.audiosunrisealarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.sin

internal class WaveformView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.strokeWidth = 3f
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = 0xFF2F6F5B.toInt()
        val centerY = height / 2f
        val count = 42
        // Each bar sits in the centre of its own slot of width/42.
        val gap = width.toFloat() / count
        for (i in 0 until count) {
            val x = i * gap + gap / 2f
            // As sin runs from -1 to 1, bar length ranges from 12 to 48 percent of the view
            // height.
            val amp = height * 0.12f + (sin(i * 0.7f) + 1f) * height * 0.18f
            canvas.drawLine(x, centerY - amp / 2f, x, centerY + amp / 2f, paint)
        }
    }
}
