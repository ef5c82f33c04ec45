/*
 * Draws a fixed cubic curve that rises from the bottom-left to the top-right of the view, fills
 * the area beneath it, strokes the curve itself and marks its start and end with dots.
 */
package com.melroto.audiosunrisealarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class GrowthCurveView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = 18f
        val left = pad
        val right = width - pad
        val bottom = height - 28f
        val top = 24f
        val steps = 80

        paint.style = Paint.Style.FILL
        paint.color = 0xFFE7F0EA.toInt()
        val fill = Path().apply {
            moveTo(left, bottom)
            repeat(steps + 1) { index ->
                val t = index / steps.toFloat()
                val x = left + (right - left) * t
                // y follows t cubed: at t = 0.5 the curve is only one eighth of the way up, so
                // most of the rise happens near the right edge.
                val y = bottom - (bottom - top) * (t * t * t)
                lineTo(x, y)
            }
            // Closing back down to the baseline turns the curve into a region that the fill can
            // paint.
            lineTo(right, bottom)
            close()
        }
        canvas.drawPath(fill, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        paint.color = 0xFF2F6F5B.toInt()
        val line = Path()
        line.moveTo(left, bottom)
        repeat(steps + 1) { index ->
            val t = index / steps.toFloat()
            val x = left + (right - left) * t
            val y = bottom - (bottom - top) * (t * t * t)
            line.lineTo(x, y)
        }
        canvas.drawPath(line, paint)

        paint.style = Paint.Style.FILL
        paint.color = 0xFF2F6F5B.toInt()
        canvas.drawCircle(left, bottom, 6f, paint)
        canvas.drawCircle(right, top, 7f, paint)
    }
}
