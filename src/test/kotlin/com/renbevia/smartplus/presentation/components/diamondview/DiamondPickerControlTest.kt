/*
 * Checks what DiamondPickerControl reports while a finger crosses it, in both colour and CCT
 * modes. Each touch sequence must report start, moves, one selected value on lift, then end. In
 * colour mode, the angle around the centre gives the hue and the distance toward a tip gives the
 * saturation. In CCT mode, the horizontal position gives the colour temperature.
 */
package com.renbevia.smartplus.presentation.components.diamondview

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The picker values and callback order RoutineTaskDetailActivity saves from. */
@RunWith(RobolectricTestRunner::class)
class DiamondPickerControlTest {

    /**
     * Measured and laid out at 200 by 200, so the centre is (100, 100) and the tips lie on the
     * edges.
     */
    private val picker = DiamondPickerControl(ApplicationProvider.getApplicationContext()).apply {
        measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        layout(0, 0, 200, 200)
    }
    private val calls = mutableListOf<String>()

    /**
     * The first point is sent as DOWN, the last as UP, and any between as MOVE. With a single
     * point, only DOWN is sent, because index 0 matches first.
     */
    private fun touch(vararg points: Pair<Float, Float>) {
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            picker.onTouchEvent(MotionEvent.obtain(0, i.toLong(), action, x, y, 0))
        }
    }

    @Test
    fun colorGivesHueByAngleAndSaturationByDistance() {
        picker.setOnColorChangeListener(object : DiamondPickerControl.OnColorChangeListener {
            override fun onColorMoved(color: Int, saturation: Int) { calls += "moved ${Integer.toHexString(color)} $saturation" }
            override fun onColorSelected(color: Int, saturation: Int) { calls += "selected ${Integer.toHexString(color)} $saturation" }
            override fun onTouchStart() { calls += "start" }
            override fun onTouchEnd() { calls += "end" }
        })
        // The right tip is red at full saturation; a touch far below is pulled onto the bottom tip.
        touch(150f to 100f, 200f to 100f, 100f to 400f)
        // Colours are compared as hex strings, the same form the listener records.
        val red = Integer.toHexString(Color.RED)
        val hue90 = Integer.toHexString(Color.HSVToColor(floatArrayOf(90f, 1f, 1f)))
        // (150, 100) lies half way from the centre to the right tip, so it gives red at 50, and
        // (200, 100) gives red at 100. On lift, the point far below is pulled onto the bottom tip
        // and reported as hue 90 at full saturation.
        assertEquals(listOf("start", "moved $red 50", "moved $red 100", "selected $hue90 100", "end"), calls)
    }

    @Test
    fun cctRunsFromWarmLeftToCoolRight() {
        // Switches the picker to CCT mode before the CCT listener is set.
        picker.controlType = DiamondPickerControl.ControlType.CCT
        picker.setOnCCTChangeListener(object : DiamondPickerControl.OnCCTChangeListener {
            override fun onCCTMoved(cct: Int) { calls += "moved $cct" }
            override fun onCCTSelected(cct: Int) { calls += "selected $cct" }
            override fun onTouchStart() { calls += "start" }
            override fun onTouchEnd() { calls += "end" }
        })
        touch(0f to 100f, 100f to 100f, 200f to 100f)
        // The left edge gives 2700 and the right edge 6500. The centre gives 4600, half way
        // between them.
        assertEquals(listOf("start", "moved 2700", "moved 4600", "selected 6500", "end"), calls)
    }
}
