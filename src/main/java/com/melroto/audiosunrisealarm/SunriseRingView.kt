/*
 * Draws a circular clock face in the top-left square of the view: a thin full ring, a thicker
 * partial arc, and three centred lines of text. The text comes from setContent, and every size and
 * position is a fraction of the shorter side.
 */
package com.melroto.audiosunrisealarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

internal class SunriseRingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var status = ""
    private var time = ""
    private var date = ""

    /**
     * Only stores the strings; they appear once the view is redrawn, for example after
     * invalidate().
     */
    fun setContent(status: String, time: String, date: String) {
        this.status = status
        this.time = time
        this.date = date
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // On a 400×600 view size is 400 and pad is 32, so the ring fits a 336 px square.
        val size = min(width, height).toFloat()
        val pad = size * 0.08f
        val rect = RectF(pad, pad, size - pad, size - pad)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = size * 0.018f
        paint.color = 0x66FFFFFF
        canvas.drawOval(rect, paint)

        paint.strokeWidth = size * 0.032f
        paint.color = 0x99E8C878.toInt()
        // Starts at -210° and sweeps clockwise to 40°, leaving a 110° gap at the bottom.
        canvas.drawArc(rect, -210f, 250f, false, paint)

        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.color = 0xFFFFFFFF.toInt()
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textSize = size * 0.225f
        // The y coordinates are text baselines: time near the middle, status above it, date below.
        canvas.drawText(time, size / 2f, size * 0.54f, paint)

        paint.typeface = Typeface.DEFAULT
        paint.textSize = size * 0.055f
        paint.color = 0xDEFFFFFF.toInt()
        canvas.drawText(status, size / 2f, size * 0.30f, paint)
        canvas.drawText(date, size / 2f, size * 0.66f, paint)
    }
}
