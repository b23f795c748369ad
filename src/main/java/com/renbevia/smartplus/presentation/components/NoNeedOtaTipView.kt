/*
 * A collapsible tip panel that reports how many devices are up to date and points the user to a
 * companion app. The init block inflates the layout, finds the child views and attaches the toggle
 * and animator listeners. The two lazy animators drive mHeight between 210 and 43 dp, and a tap on
 * downOrUp picks one from isExpanded. setMode swaps texts and visibility per platform, and
 * addDeviceUuid turns the size of a deduplicated set into the status line.
 */
package com.renbevia.smartplus.presentation.components

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show

class NoNeedOtaTipView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), View.OnClickListener {

    private lateinit var downOrUp: FrameLayout
    private lateinit var arrowImage: ImageView
    private lateinit var tips: TextView
    private lateinit var tipContent: TextView
    private lateinit var tvSpeakerRequired: TextView
    private lateinit var appleTip: TextView
    private lateinit var toAlexaApp: Button

    // Declared before init so the delegates exist when initListener() runs
    private val packUpAnim: ObjectAnimator by lazy {
        // ObjectAnimator finds the property by its string name, through the setMHeight and
        // getMHeight accessors Kotlin generates for mHeight, so renaming that property breaks both
        // animators. This one runs 300 ms from getDp(210) down to getDp(43).
        ObjectAnimator.ofInt(
            this,
            "mHeight",
            getDp(210),
            getDp(43)
        ).setDuration(300)
    }
    private val expandAnim: ObjectAnimator by lazy {
        ObjectAnimator.ofInt(
            this,
            "mHeight",
            getDp(43), getDp(210)
        ).setDuration(300)
    }

    init {
        inflate(context, R.layout.view_no_need_ota_tip, this)
        downOrUp = findViewById(R.id.downOrUp)
        arrowImage = findViewById(R.id.arrowImage)
        tips = findViewById(R.id.tips)
        tipContent = findViewById(R.id.tipContent)
        tvSpeakerRequired = findViewById(R.id.tvSpeakerRequiredHint)
        appleTip = findViewById(R.id.appleTip)
        toAlexaApp = findViewById(R.id.toAlexaApp)
        initListener()
    }

    /**
     * Needs layoutParams to exist, which holds once the view is attached to a parent.
     * requestLayout is skipped when the height is unchanged, so frames repeating a value trigger
     * no relayout.
     */
    var mHeight: Int
        get() = layoutParams.height
        set(height) {
            if (layoutParams.height != height) {
                layoutParams.height = height
                requestLayout()
            }
        }

    /**
     * A set, so adding the same uuid twice does not raise the count shown in tips.
     */
    private val deviceUuids = mutableSetOf<String>()
    /**
     * Starts true, matching a panel that begins expanded.
     */
    private var isExpanded = true
    private fun initListener() {
        downOrUp.setOnClickListener(this)
        packUpAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // The arrow changes only when the animation finishes: after collapsing it shows
                // arrow_up, after expanding arrow_down.
                arrowImage.setImageResource(R.drawable.arrow_up)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        expandAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                arrowImage.setImageResource(R.drawable.arrow_down)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.downOrUp -> {
                if (isExpanded) {
                    packUp()
                } else {
                    expand()
                }
            }
        }
    }

    fun packUp() {
        // isExpanded flips when the animator starts, not when it ends, so a second tap
        // mid-animation already runs the opposite animator.
        packUpAnim.start()
        isExpanded = false
    }

    fun expand() {
        expandAnim.start()
        isExpanded = true
    }

    enum class Mode {
        Alexa,
        Google,
        Apple
    }

    /**
     * Alexa and Google differ only in their strings and the brand passed into
     * require_speaker_in_dialog. Apple passes appleTip to show and the button and speaker hint to
     * gone, and leaves the button text unchanged.
     */
    fun setMode(mode: Mode) {
        when (mode) {
            Mode.Alexa -> {
                toAlexaApp.text = context.getString(R.string.take_me_to_alexa_app)
                tipContent.text = context.getString(R.string.go_to_alexa_app_to_setup_your_device_s)
                tvSpeakerRequired.text =
                    context.getString(R.string.require_speaker_in_dialog, "Amazon")
                show(tvSpeakerRequired)
                show(toAlexaApp)
                gone(appleTip)

            }
            Mode.Google -> {
                toAlexaApp.text = context.getString(R.string.take_me_to_google_home_app)
                tipContent.text =
                    context.getString(R.string.go_to_google_home_app_to_setup_your_device_s)
                tvSpeakerRequired.text =
                    context.getString(R.string.require_speaker_in_dialog, "Google")
                show(tvSpeakerRequired)
                show(toAlexaApp)
                gone(appleTip)
            }
            Mode.Apple -> {
                tipContent.text =
                    context.getString(R.string.go_to_apple_home_kit_app_to_setup_your_device_s)
                gone(tvSpeakerRequired)
                show(appleTip)
                gone(toAlexaApp)
            }
        }
    }

    fun addDeviceUuid(deviceUuid: String) {
        deviceUuids.add(deviceUuid)
        // The count is read after adding, so it is at least 1: one uuid gives "1 device is up to
        // date.", and a second distinct one gives "2 devices are up to date.".
        tips.text =
            buildString { append(deviceUuids.size).append(if (deviceUuids.size < 2) " device is up to date." else " devices are up to date.") }
    }

    fun setOnButtonClick(click: (View) -> Unit) {
        // The callback is attached to toAlexaApp in every mode, including Apple, where that button
        // is passed to gone.
        toAlexaApp.setOnClickListener { click(it) }
    }
}
