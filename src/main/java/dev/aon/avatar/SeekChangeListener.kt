/*
 * Adapts SeekBar listening to a single callback that receives only user-driven progress, so
 * setProgress calls from code and touch start/stop events are ignored.
 */
package dev.aon.avatar

import android.widget.SeekBar

/** Forwards progress changes made by the user to [change]. */
class SeekChangeListener internal constructor(
    private val change: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) change(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
}
