/*
 * Once the view has a size, onSizeChanged builds the diamond path and fill shader, and the
 * controlType setter rebuilds the shader for the other mode. Touches go from onTouchEvent to pick,
 * which pulls the point into the diamond, moves the marker and reports to the listener that
 * matches controlType. mHalf, set on resize, is shared by all of them: updateShader and pick do
 * nothing while it is 0, so no value is reported before layout.
 */
package com.renbevia.smartplus.presentation.components.diamondview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The diamond the user touches to pick a light's colour or colour temperature. COLOR: the angle
 * around the centre gives the hue (reported as an opaque colour of that hue) and the distance from
 * the centre the saturation, 0 to 100. CCT: the horizontal position gives the temperature, from
 * CCT_WARM at the left tip to CCT_COOL at the right one. A ring marks the picked point; touches
 * outside the diamond are pulled onto its edge.
 */
class DiamondPickerControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Only the listener for the current type is called; the other listener gets nothing, not even
     * touch start and end.
     */
    enum class ControlType { COLOR, CCT }

    interface OnColorChangeListener {
        fun onColorMoved(color: Int, saturation: Int)
        fun onColorSelected(color: Int, saturation: Int)
        fun onTouchStart()
        fun onTouchEnd()
    }

    interface OnCCTChangeListener {
        fun onCCTMoved(cct: Int)
        fun onCCTSelected(cct: Int)
        fun onTouchStart()
        fun onTouchEnd()
    }

    /**
     * The marker position is kept across a switch, so the ring stays where it was until the next
     * touch.
     */
    var controlType = ControlType.COLOR
        set(value) {
            field = value
            updateShader()
            invalidate()
        }

    private var mColorListener: OnColorChangeListener? = null
    private var mCCTListener: OnCCTChangeListener? = null
    private val mDiamond = Path()
    private val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mMarkerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.DKGRAY
    }
    /**
     * Half the shorter side: the distance from the centre to each tip, so the diamond is a square
     * turned 45 degrees.
     */
    private var mHalf = 0f
    /**
     * NaN until the first touch, which keeps onDraw from drawing the ring.
     */
    private var mMarkerX = Float.NaN
    private var mMarkerY = Float.NaN

    fun setOnColorChangeListener(listener: OnColorChangeListener?) {
        mColorListener = listener
    }

    fun setOnCCTChangeListener(listener: OnCCTChangeListener?) {
        mCCTListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        mHalf = min(w, h) / 2f
        val cx = w / 2f
        val cy = h / 2f
        mDiamond.reset()
        mDiamond.moveTo(cx, cy - mHalf)
        mDiamond.lineTo(cx + mHalf, cy)
        mDiamond.lineTo(cx, cy + mHalf)
        mDiamond.lineTo(cx - mHalf, cy)
        mDiamond.close()
        updateShader()
    }

    private fun updateShader() {
        // controlType can be set before layout; onSizeChanged calls this again once the size is
        // known.
        if (mHalf <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        // The seven hues at 0, 60, …, 360 degrees make the sweep wrap back to red. The
        // white-to-transparent radial layer whitens the centre, matching saturation 0 there.
        mFillPaint.shader = when (controlType) {
            // Sweep angles grow clockwise from the right, the same angles pick() reads as hue.
            ControlType.COLOR -> ComposeShader(
                SweepGradient(cx, cy, IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }, null),
                RadialGradient(cx, cy, mHalf, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP),
                PorterDuff.Mode.SRC_OVER
            )
            // Warm to white to cool from the left tip to the right one, the same span pick maps to
            // CCT_WARM through CCT_COOL.
            ControlType.CCT -> LinearGradient(
                cx - mHalf, 0f, cx + mHalf, 0f,
                intArrayOf(Color.rgb(0xFF, 0xA9, 0x4D), Color.WHITE, Color.rgb(0xB3, 0xD4, 0xFF)),
                null, Shader.TileMode.CLAMP
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(mDiamond, mFillPaint)
        if (!mMarkerX.isNaN()) canvas.drawCircle(mMarkerX, mMarkerY, 4 * mMarkerPaint.strokeWidth, mMarkerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                if (controlType == ControlType.COLOR) mColorListener?.onTouchStart() else mCCTListener?.onTouchStart()
                pick(event.x, event.y, false)
            }
            MotionEvent.ACTION_MOVE -> pick(event.x, event.y, false)
            // Only a lift reports a selected value; a cancel just ends the touch, so the listener
            // is left with the last moved value.
            MotionEvent.ACTION_UP -> {
                pick(event.x, event.y, true)
                touchEnd()
            }
            MotionEvent.ACTION_CANCEL -> touchEnd()
        }
        return true
    }

    private fun touchEnd() {
        if (controlType == ControlType.COLOR) mColorListener?.onTouchEnd() else mCCTListener?.onTouchEnd()
    }

    /** Reports the value under (x, y): moved while the finger is down, selected when it lifts. */
    private fun pick(x: Float, y: Float, selected: Boolean) {
        if (mHalf <= 0f) return
        var dx = x - width / 2f
        var dy = y - height / 2f
        // Points inside the diamond have abs(dx) + abs(dy) no greater than mHalf. Scaling both
        // offsets by mHalf / reach moves an outside point onto the edge along the same ray, so its
        // hue is kept. With mHalf 100 and (80, 60), reach is 140 and the point becomes about (57,
        // 43).
        val reach = abs(dx) + abs(dy)
        if (reach > mHalf) {
            dx *= mHalf / reach
            dy *= mHalf / reach
        }
        mMarkerX = width / 2f + dx
        mMarkerY = height / 2f + dy
        invalidate()
        if (controlType == ControlType.COLOR) {
            // With screen y pointing down, the angle grows clockwise from the right, as in the
            // sweep gradient. A point straight below the centre gives 90.
            var hue = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
            if (hue < 0) hue += 360f
            val color = Color.HSVToColor(floatArrayOf(hue, 1f, 1f))
            // Only the four tips reach 100. The middle of an edge, (50, 50) with mHalf 100, gives
            // about 71.
            val saturation = (100 * hypot(dx, dy) / mHalf).roundToInt().coerceIn(0, 100)
            mColorListener?.run { if (selected) onColorSelected(color, saturation) else onColorMoved(color, saturation) }
        } else {
            // Only dx counts: -mHalf gives 2700, the centre 4600 and mHalf 6500.
            val cct = CCT_WARM + ((CCT_COOL - CCT_WARM) * (dx + mHalf) / (2 * mHalf)).roundToInt()
            mCCTListener?.run { if (selected) onCCTSelected(cct) else onCCTMoved(cct) }
        }
    }

    companion object {
        const val CCT_WARM = 2700
        const val CCT_COOL = 6500
    }
}
