/*
 * Checks the listener contract of CustomSeekBar, a circular seek bar. A drag reports its progress
 * with fromUser true, between start and stop calls. setProgress reports with fromUser false and no
 * start or stop.
 */
package com.renbevia.smartplus.presentation.components

import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The listener contract RoutineTaskDetailActivity's brightness handling rests on. */
@RunWith(RobolectricTestRunner::class)
class CustomSeekBarTest {

    @Test
    fun dragReportsUserProgressAndSetProgressDoesNot() {
        val bar = CustomSeekBar(ApplicationProvider.getApplicationContext())
        // A 200 by 200 layout puts the centre at (100, 100), which the touch points are chosen
        // around.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 200, 200)
        val calls = mutableListOf<String>()
        bar.setOnSeekBarChangeListener(object : CustomSeekBar.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(circularSeekBar: CustomSeekBar?, progress: Int, fromUser: Boolean, isTracking: Boolean) {
                calls += "changed $progress $fromUser"
            }
            override fun onStartTrackingTouch(seekBar: CustomSeekBar?) { calls += "start" }
            override fun onStopTrackingTouch(seekBar: CustomSeekBar?, progress: Int) { calls += "stop $progress" }
        })
        // Right of the centre is a quarter turn clockwise from the top, below it half a turn.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 190f, 100f, 0))
        // The finger moves to straight below the centre and is lifted at the same place.
        bar.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 100f, 190f, 0))
        bar.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 100f, 190f, 0))
        // Asking for 130 is reported as 100, so the progress is held to a top of 100.
        bar.setProgress(130)
        // The down event right of centre gives 25 and the move below gives 50. The up event at the
        // same spot adds only stop 50, with no further change call.
        assertEquals(listOf("start", "changed 25 true", "changed 50 true", "stop 50", "changed 100 false"), calls)
    }
}
