package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The circular brightness bar: a ring whose coloured arc runs clockwise from the top over the
 * progress (0 to 100). Touching the ring moves the progress to the touched angle.
 */
class CustomSeekBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * onProgressChanged: fromUser is true for a touch, and isTracking is true while that touch is
     * still down; setProgress reports both false. onStopTrackingTouch carries the released progress.
     */
    interface OnCircularSeekBarChangeListener {
        fun onProgressChanged(circularSeekBar: CustomSeekBar?, progress: Int, fromUser: Boolean, isTracking: Boolean)
        fun onStartTrackingTouch(seekBar: CustomSeekBar?)
        fun onStopTrackingTouch(seekBar: CustomSeekBar?, progress: Int)
    }

    private var mProgress = 0
    private var mListener: OnCircularSeekBarChangeListener? = null
    private val mStroke = 12 * resources.displayMetrics.density
    private val mRing = RectF()
    private val mTrackPaint = ringPaint(Color.LTGRAY)
    private val mArcPaint = ringPaint(Color.rgb(0xF5, 0xA6, 0x23))
    private val mThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    private fun ringPaint(ringColor: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = mStroke
        color = ringColor
    }

    fun setOnSeekBarChangeListener(listener: OnCircularSeekBarChangeListener?) {
        mListener = listener
    }

    fun setProgress(progress: Int) {
        mProgress = progress.coerceIn(0, MAX)
        invalidate()
        mListener?.onProgressChanged(this, mProgress, false, false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val radius = min(w, h) / 2f - mStroke
        mRing.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius)
    }

    override fun onDraw(canvas: Canvas) {
        val sweep = 360f * mProgress / MAX
        canvas.drawArc(mRing, 0f, 360f, false, mTrackPaint)
        canvas.drawArc(mRing, -90f, sweep, false, mArcPaint)
        // The thumb sits at the end of the arc; angles count clockwise from the top.
        val angle = Math.toRadians((sweep - 90).toDouble())
        val r = mRing.width() / 2
        canvas.drawCircle(mRing.centerX() + r * cos(angle).toFloat(), mRing.centerY() + r * sin(angle).toFloat(), mStroke, mThumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                mListener?.onStartTrackingTouch(this)
                moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mListener?.onStopTrackingTouch(this, mProgress)
        }
        return true
    }

    private fun moveTo(x: Float, y: Float) {
        // atan2(dx, -dy) is 0 at the top and grows clockwise, as the arc does.
        var degrees = Math.toDegrees(atan2((x - width / 2f).toDouble(), (height / 2f - y).toDouble()))
        if (degrees < 0) degrees += 360.0
        mProgress = (degrees / 360 * MAX).roundToInt()
        invalidate()
        mListener?.onProgressChanged(this, mProgress, true, true)
    }

    companion object {
        private const val MAX = 100
    }
}
