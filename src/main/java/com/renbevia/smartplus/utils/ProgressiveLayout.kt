/*
 * A frame layout that inflates a layout holding one ProgressBar and sets its primary and secondary
 * progress, first from the ProgressViewGroup XML attributes and later through the two setters.
 * Each constructor runs initViews, which reads the attributes, inflates the child layout into this
 * view and applies the values. The setters work only after that inflation, since they look the bar
 * up by id.
 */
package com.renbevia.smartplus.utils

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.renbevia.smartplus.R

class ProgressiveLayout: FrameLayout {
    /**
     * Read once from the attributes; the setters change the bar directly and leave these values as
     * they were.
     */
    private var primaryProgress = 0
    private var secondaryProgress = 0

    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    constructor(context: Context,
                attrs: AttributeSet) : super(context, attrs) {
        initViews(context, attrs)
    }

    constructor(context: Context,
                attrs: AttributeSet,
                defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context, attrs, defStyle)
    }

    private fun initViews(context: Context, attrs: AttributeSet?, defStyle: Int = 0) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ProgressViewGroup, defStyle, 0)
        try {
            // indices 0 and 1 of the ProgressViewGroup styleable: primary and secondary progress
            primaryProgress = typedArray.getInt(0, 0)
            secondaryProgress = typedArray.getInt(1, 0)
        } finally {
            typedArray.recycle()
        }
        // Inflating with this as root adds the layout as a child, which findViewById then finds.
        LayoutInflater.from(context).inflate(R.layout.proress_viewgroup, this)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.progress = primaryProgress
        progressBar.secondaryProgress = secondaryProgress
    }

    // use this method to change progress of the primary progress bar
    fun setPrimaryProgress(progress: Int) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.progress = progress
    }

    // use this method to change progress of the secondary progress bar
    fun setSecondaryProgress(progress: Int) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.secondaryProgress = progress
    }
}
