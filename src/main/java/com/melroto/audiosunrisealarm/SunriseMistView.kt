/*
 * Paints a static misty landscape. A four-stop vertical gradient fills the view, a faint disc sits
 * near the top centre, and four translucent sine-shaped bands are stacked lower down, each painted
 * over the one before. The only state is one shared Paint, so every shape is rebuilt from the
 * current width and height on each draw.
 */
package com.melroto.audiosunrisealarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

internal class SunriseMistView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.shader = LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            intArrayOf(
                0xFFDDE1D4.toInt(),
                0xFF8FA99C.toInt(),
                0xFF426E60.toInt(),
                0xFF213F37.toInt()
            ),
            floatArrayOf(0f, 0.26f, 0.58f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Clearing the shader lets the following fills use paint.color; otherwise the gradient
        // would override the colour.
        paint.shader = null

        paint.style = Paint.Style.FILL
        paint.color = 0x33F4E5B4
        // Scaled from width: on a 1000 px wide view the radius is 160 and the centre is at x 500.
        canvas.drawCircle(width * 0.5f, height * 0.2f, width * 0.16f, paint)

        val bands = listOf(
            0x5586A393 to 0.38f,
            0x665F8577 to 0.54f,
            0x77486D5F to 0.70f,
            0x88364E44.toInt() to 0.88f
        )

        bands.forEachIndexed { index, (color, base) ->
            paint.color = color
            val y = height * base
            // Amplitude grows with depth, from 3.5 percent of height for index 0 to 6.5 percent
            // for index 3.
            val amplitude = height * (0.035f + index * 0.01f)
            val path = Path().apply {
                moveTo(0f, y)
                var x = 0
                while (x <= width) {
                    // One full sine period spans the width, and adding index (in radians) shifts
                    // each band so the crests do not line up.
                    val phase = (x / width.toFloat()) * PI * 2 + index
                    lineTo(x.toFloat(), y + sin(phase.toFloat()) * amplitude)
                    // Samples every 24 px, so the last point can fall short of width, and the next
                    // lineTo closes that gap.
                    x += 24
                }
                // Running down to the bottom corners fills everything below the wave line.
                lineTo(width.toFloat(), height.toFloat())
                lineTo(0f, height.toFloat())
                close()
            }
            canvas.drawPath(path, paint)
        }
    }
}
