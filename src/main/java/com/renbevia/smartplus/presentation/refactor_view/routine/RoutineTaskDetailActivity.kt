/*
 * Lets the user edit one routine task's light or switch settings and hand the edited task back to
 * the calling screen. The task arrives as a parcelable extra and is held by the view model. On
 * every resume the activity reads the mesh node's component types, writes a device type into the
 * task and shows only the matching controls. Seek bars, the colour and CCT diamond pickers and the
 * on/off buttons push values into the view model, with startTracking and stopTracking calls around
 * each touch. A status indicator follows the mesh engine's connection state, and the confirm menu
 * item returns the task with RESULT_OK.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.getSp
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.ext.toChangedTextSize
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_GENERIC_ON_OFF_SERVER
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_CTL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_DIMMABLE
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_HSL
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.CustomSeekBar
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.android.synthetic.main.activity_routine_task_detail.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RoutineTaskDetailActivity : BaseActivity(R.layout.activity_routine_task_detail), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, CustomSeekBar.OnCircularSeekBarChangeListener {

    /**
     * Scoped to this activity, so the task it holds outlives configuration changes; initIntent
     * must set routineTask before initView or onResume read it.
     */
    private val mViewModel: RoutineTaskDetailViewModel by viewModels()
    /**
     * Set in onResume from the node's component types. Only the value "Device" makes onResume
     * preload the brightness seek bars and percent text; "Switch" and "Plug" skip that step.
     */
    private var mDeviceType = "Device"

    override fun initIntent() {
        intent.run {
            mViewModel.apply {
                // The non-null assertion throws if the caller started this screen without a
                // "routineTask" extra.
                routineTask = getParcelableExtra<RoutineTaskBean>("routineTask")!!
            }
        }
    }

    /**
     * The status indicator is set directly by initConnectStatus right after the engine observer is
     * registered, so it shows a state before the first engine callback arrives.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setDisplayHomeAsUpEnabled(true)
        }
        initObserver()
        initConnectStatus()
        initListener()
    }

    /**
     * Runs on every return to the foreground, so the device type is worked out again and the
     * connection is checked again each time, not only once at creation.
     */
    override fun onResume() {
        super.onResume()
        initConnectStatus()

        // A group is always treated as an HSL light and gets the colour picker, whatever its
        // members support.
        if (mViewModel.routineTask.isGroup) {
            mDeviceType = "Device"
            mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_HSL
            imageNodeCCTPicker.gone()
            imageNodeColorPicker.show()

        } else {
            // Pick the device type and the visible controls from the node's component types
            val componentSet = MeshEngineManager.shared.mEngine.getComponentType(mViewModel.routineTask.deviceName)
            // The checks run in priority order, so a node reporting both HSL and CTL takes the HSL
            // branch. If no branch matches, mDeviceType keeps its earlier value and the task's
            // deviceType is left unchanged.
            if (componentSet.contains(DEVICE_TYPE_LIGHT_HSL)) {
                mDeviceType = "Device"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_HSL
                imageNodeCCTPicker.gone()
                imageNodeColorPicker.show()
            } else if (componentSet.contains(DEVICE_TYPE_LIGHT_CTL)) {
                mDeviceType = "Device"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_CTL
                imageNodeColorPicker.gone()
                colorPickerGroup.gone()
                imageNodeCCTPicker.show()
            } else if (componentSet.contains(DEVICE_TYPE_LIGHT_DIMMABLE)) {
                mDeviceType = "Device"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_LIGHT_DIMMABLE
                textProgressPercentNode.gone()
                brightnessNode.gone()
                colorPickerGroup.gone()
                imageNodeColorPicker.gone()
                imageNodeCCTPicker.gone()
                customSeekBar.show()
            } else if (componentSet.contains(DEVICE_TYPE_GENERIC_ON_OFF_SERVER)) {
                mDeviceType = "Switch"
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_SWITCH
                textProgressPercentNode.gone()
                brightnessNode.gone()
                colorPickerGroup.gone()
                imageNodeColorPicker.gone()
                imageNodeCCTPicker.gone()
                turnButtonONOFF.gone()
                switchContainer.show()
            } else if (mViewModel.routineTask.deviceName.contains("TibeaTW")) {
                mDeviceType = "Plug"
                colorPickerGroup.gone()
                mViewModel.routineTask.deviceType = DeviceType.DEVICE_TYPE_SWITCH
                imageNodeColorPicker.gone()
                imageNodeCCTPicker.show()
            }
        }

        // The seek bars are filled without a user touch, so the fromUser checks in the progress
        // callbacks stop this from saving. Example: lightness 45 gives "45%", and the range passed
        // is 2..3, from the index of the trailing percent sign to the string's end, together with
        // getSp(10).
        if (mDeviceType == "Device") {
            seekBarNode.progress = mViewModel.routineTask.lightness
            customSeekBar.setProgress(mViewModel.routineTask.lightness)
            val textProgress = String.format("%s%%", mViewModel.routineTask.lightness)
            textProgressPercentNode.toChangedTextSize(
                textProgress,
                getSp(10),
                IntRange(textProgress.length - 1, textProgress.length)
            )
        }
    }

    private fun initObserver() {
        // runOnUiThread moves every view update to the main thread. Only the error state and
        // unknown states attach the reconnect click handler; the success and connecting states
        // clear it and make the button unclickable.
        MeshEngineManager.shared.observeEnginesChanged(this, networkChangedHandler = { _, connectStatus ->
            runOnUiThread {
                when (connectStatus) {
                    MeshState.CONNECT_SUCCESS.value -> {
                        //连接成功
                        img_status_indicator.setImageResource(R.drawable.network_indicator_green)
                        with(btn_status_indicator) {
                            this.text = getString(R.string.label_connected)
                            setOnClickListener(null)
                            isClickable = false
                        }

                    }
                    MeshState.CONNECT_ERROR.value -> {
                        //可以重连或者断网
                        img_status_indicator.setImageResource(R.drawable.network_indicator_red)
                        with(btn_status_indicator) {
                            this.text = getString(R.string.label_reconnect)
                            setOnClickListener(onStatusIndicatorClick)
                            isClickable = true
                        }
                    }
                    MeshState.CONNECTING.value -> {
                        //重连中
                        img_status_indicator.setImageResource(R.drawable.network_indicator_yellow)
                        with(btn_status_indicator) {
                            this.text = getString(R.string.label_connecting)
                            setOnClickListener(null)
                            isClickable = false
                        }
                    }
                    else -> {
                        LogUtil.e("network status error")
                        img_status_indicator.setImageResource(R.drawable.network_indicator_red)
                        with(btn_status_indicator) {
                            this.text = getString(R.string.label_reconnect)
                            setOnClickListener(onStatusIndicatorClick)
                            isClickable = true
                        }
                    }
                }
            }
        })

        // mSwitchOnOff decides which of the rrs buttons is highlighted: true gives ON the
        // top_radius background and makes OFF transparent, and false does the reverse.
        mViewModel.mSwitchOnOff.observe(this, Observer {
            if (it) {
                rrsDetailsTurnON.setBackgroundResource(R.drawable.top_radius)
                rrsDetailsTurnOFF.setBackgroundColor(Color.TRANSPARENT)
            } else {
                rrsDetailsTurnOFF.setBackgroundResource(R.drawable.top_radius)
                rrsDetailsTurnON.setBackgroundColor(Color.TRANSPARENT)
            }
        })
    }

    /**
     * When the engine reports no connection, the screen shows "connecting" and starts a connect at
     * once. Because onResume also calls this, each resume while disconnected starts a new connect
     * attempt.
     */
    private fun initConnectStatus() {
        if (MeshEngineManager.shared.mEngine.isNetworkConnected) {
            //连接成功
            img_status_indicator.setImageResource(R.drawable.network_indicator_green)
            with(btn_status_indicator) {
                text = getString(R.string.label_connected)
                setOnClickListener(null)
                isClickable = false
            }
        } else {
            //连接中
            img_status_indicator.setImageResource(R.drawable.network_indicator_yellow)
            with(btn_status_indicator) {
                text = getString(R.string.label_connecting)
                setOnClickListener(null)
                isClickable = false
            }
            MeshEngineManager.shared.mEngine.connectNetwork()
        }
    }

    /**
     * Both pairs of on/off buttons, rrDetails and rrsDetails, share the single onClick handler
     * below.
     */
    private fun initListener() {
        layoutButtonChangeColorNode.setOnClickListener(this)
        layoutButtonChangeCCTNode.setOnClickListener(this)
        seekBarNode.setOnSeekBarChangeListener(this)
        customSeekBar.setOnSeekBarChangeListener(this)
        rrDetailsTurnON.setOnClickListener(this)
        rrDetailsTurnOFF.setOnClickListener(this)
        rrsDetailsTurnON.setOnClickListener(this)
        rrsDetailsTurnOFF.setOnClickListener(this)
        imageNodeColorPicker.controlType = DiamondPickerControl.ControlType.COLOR
        imageNodeCCTPicker.controlType = DiamondPickerControl.ControlType.CCT
        imageNodeColorPicker.setOnColorChangeListener(object : DiamondPickerControl.OnColorChangeListener {
            // The last colour and saturation seen are kept so the save at touch end uses the final
            // position even if no save ran during the drag.
            private var mColor = 0
            private var lastSaturation = 0
            private var mIsTrackingStarted = false
            override fun onColorMoved(color: Int, saturation: Int) {
                lifecycleScope.launch {
                    mColor = color
                    lastSaturation = saturation
                    // Events that arrive while no touch is active only update the stored values
                    // and send nothing.
                    if (mIsTrackingStarted) {
                        mViewModel.saveHSL(color, saturation)
                    }
                }
            }

            override fun onColorSelected(color: Int, saturation: Int) {
                lifecycleScope.launch {
                    mColor = color
                    lastSaturation = saturation
                    if (mIsTrackingStarted) {
                        mViewModel.saveHSL(color, saturation)
                    }
                }
            }

            override fun onTouchStart() {
                mIsTrackingStarted = true
                mViewModel.startTracking()
            }

            override fun onTouchEnd() {
                lifecycleScope.launch {
                    mIsTrackingStarted = false
                    // mIsTrackingStarted is cleared before the 300 ms wait, so events that arrive
                    // during the wait only update mColor and lastSaturation. The final save then
                    // sends those values, and stopTracking follows it.
                    delay(300)
                    mViewModel.run {
                        saveHSL(mColor, lastSaturation)
                        stopTracking()
                    }
                }
            }
        })

        imageNodeCCTPicker.setOnCCTChangeListener(object : DiamondPickerControl.OnCCTChangeListener {
            // If a touch ends before any CCT event arrives, the final save sends this default of
            // 2700.
            private var cctVal = 2700
            private var mIsTrackingStarted = false
            override fun onCCTMoved(cct: Int) {
                lifecycleScope.launch {
                    cctVal = cct
                    if (mIsTrackingStarted) {
                        mViewModel.saveCCTValue(cct)
                    }
                }
            }

            override fun onCCTSelected(cct: Int) {
                lifecycleScope.launch {
                    cctVal = cct
                    if (mIsTrackingStarted) {
                        mViewModel.saveCCTValue(cct)
                    }
                }
            }

            override fun onTouchStart() {
                mIsTrackingStarted = true
                mViewModel.startTracking()
            }

            override fun onTouchEnd() {
                lifecycleScope.launch {
                    mIsTrackingStarted = false
                    // This follows the same order as the colour picker: events during the 300 ms
                    // wait only update cctVal, then the final save runs and stopTracking follows
                    // it.
                    delay(300)
                    mViewModel.run {
                        saveCCTValue(cctVal)
                        stopTracking()
                    }
                }
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mark_as_confirm_menu, menu)
        return true
    }

    /**
     * Confirm returns the same task object the view model holds, with every edit made on this
     * screen, under the key "routineTaskBean", and then closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.mark_as_confirm -> {
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("routineTaskBean", mViewModel.routineTask)
                })
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The CCT and colour tabs only swap backgrounds and which picker is visible; they do not
     * change routineTask.deviceType.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layoutButtonChangeCCTNode -> {
                layoutButtonChangeCCTNode.background =
                    ContextCompat.getDrawable(this, R.drawable.shape_cct_selected)
                layoutButtonChangeColorNode.background =
                    ContextCompat.getDrawable(this, R.drawable.shape_color_white)
                imageNodeCCTPicker.show()
                imageNodeColorPicker.gone()
            }

            R.id.layoutButtonChangeColorNode -> {
                layoutButtonChangeColorNode.background =
                    ContextCompat.getDrawable(this, R.drawable.shape_color_selected)
                layoutButtonChangeCCTNode.background =
                    ContextCompat.getDrawable(this, R.drawable.shape_cct_white_selected)
                imageNodeCCTPicker.gone()
                imageNodeColorPicker.show()
            }

            // Either OFF button calls saveOnOffState(true) and sets mSwitchOnOff to false, which
            // the observer turns into highlighting the OFF button.
            R.id.rrDetailsTurnOFF, R.id.rrsDetailsTurnOFF -> {
                mViewModel.saveOnOffState(true)
                mViewModel.mSwitchOnOff.value = false
            }

            // Either ON button calls saveOnOffState(false) and sets mSwitchOnOff to true, so the
            // observer highlights the ON button.
            R.id.rrDetailsTurnON, R.id.rrsDetailsTurnON -> {
                mViewModel.saveOnOffState(false)
                mViewModel.mSwitchOnOff.value = true
            }
        }
    }

    /**
     * Only user drags are saved, so setting progress from code in onResume does not write anything
     * back.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) setBrightnessLevel(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        mViewModel.startTracking()
    }

    /**
     * Unlike the pickers, tracking is stopped before the final value is sent.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        mViewModel.stopTracking()
        setBrightnessLevel(seekBar.progress)
    }

    override fun onProgressChanged(circularSeekBar: CustomSeekBar?, progress: Int, fromUser: Boolean, isTracking: Boolean) {
        if (fromUser) setBrightnessLevel(progress)
    }

    override fun onStopTrackingTouch(seekBar: CustomSeekBar?, progress: Int) {
        mViewModel.stopTracking()
        setBrightnessLevel(progress)
    }

    override fun onStartTrackingTouch(seekBar: CustomSeekBar?) {
        mViewModel.startTracking()
    }

    /**
     * The view model handles the raw value first, then the task's lightness is clamped to 1..100
     * before the label is drawn. For example, a stored 0 becomes 1 and is shown as "1%", and 130
     * becomes "100%".
     */
    private fun setBrightnessLevel(progress: Int) {
        mViewModel.onWheelSelected(progress)
        if (mViewModel.routineTask.lightness < 1) mViewModel.routineTask.lightness = 1
        if (mViewModel.routineTask.lightness > 100) mViewModel.routineTask.lightness = 100
        val textProgress = String.format("%s%%", mViewModel.routineTask.lightness)
        textProgressPercentNode.toChangedTextSize(
            textProgress,
            getSp(10),
            IntRange(textProgress.length - 1, textProgress.length)
        )
    }

    /**
     * Removes the engine observer registered in initObserver, so engine callbacks no longer reach
     * this activity's views after it is destroyed.
     */
    override fun onDestroy() {
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()
    }

    /**
     * Attached only while the indicator shows an error or unknown state; each tap starts a new
     * network connect attempt.
     */
    private val onStatusIndicatorClick: (View) -> Unit = {
        //点击重新连接
        MeshEngineManager.shared.mEngine.connectNetwork()
    }
}
