/*
 * Adapts SeekBar.OnSeekBarChangeListener to one callback that runs on every progress change,
 * whether from the user or from code.
 */
package com.melroto.audiosunrisealarm

import android.widget.SeekBar

internal class SeekChangeListener(private val onChanged: () -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = onChanged()
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
