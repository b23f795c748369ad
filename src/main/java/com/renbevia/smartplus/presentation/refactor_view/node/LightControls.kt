package com.renbevia.smartplus.presentation.refactor_view.node

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_CTL
import com.renbevia.smartplus.meshmanagement.DEVICE_TYPE_LIGHT_HSL
import com.renbevia.smartplus.meshmanagement.MeshEngineManager

/** Lowest colour temperature of the temperature slider, in kelvin; the slider adds its progress. */
private const val MIN_TEMPERATURE = 2700

/**
 * Binds the controls of layout_light_control (on/off, brightness, colour, colour temperature) to
 * a device, or to a whole room when isGroup, through the calls NodeViewModel makes: they go to
 * the mesh while a slider moves (tracking, so the engine thins them out) and the room's devices
 * are saved in the cloud when it is let go. Colour and temperature show only when the engine
 * reports the device or room supports them. name is read at each use, as it can be renamed; a
 * press of On/Off or the end of a slide is dropped when canSend() says no command can go out.
 */
fun bindLightControls(
    root: View,
    viewModel: NodeViewModel,
    name: () -> String,
    isGroup: Boolean,
    canSend: () -> Boolean
) {
    val brightness = root.findViewById<SeekBar>(R.id.seekBarBrightness)
    val hue = root.findViewById<SeekBar>(R.id.seekBarHue)
    val temperature = root.findViewById<SeekBar>(R.id.seekBarTemperature)

    fun onOff(state: Boolean) {
        if (!canSend()) return
        viewModel.setOnOff(name(), state)
        viewModel.saveOnOffState(name(), state, isGroup)
    }
    root.findViewById<View>(R.id.buttonLightOn).setOnClickListener { onOff(true) }
    root.findViewById<View>(R.id.buttonLightOff).setOnClickListener { onOff(false) }

    fun sendColour() = viewModel.checkAndCalculateColor(
        Color.HSVToColor(floatArrayOf(hue.progress.toFloat(), 1f, 1f)), 100, name(), brightness.progress
    )
    fun sendTemperature() =
        viewModel.changeCTLValue(MIN_TEMPERATURE + temperature.progress, name(), brightness.progress)

    val sliders = mapOf(
        brightness to { viewModel.onWheelSelected(name(), brightness.progress) },
        hue to { sendColour() },
        temperature to { sendTemperature() }
    )
    val listener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            viewModel.startTracking()
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) sliders[seekBar]?.invoke()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            viewModel.stopTracking()
            if (!canSend()) return
            sliders[seekBar]?.invoke()
            when (seekBar) {
                hue -> viewModel.saveHueValue(name(), hue.progress, 100)
                temperature -> viewModel.saveTemperatureValue(name(), MIN_TEMPERATURE + temperature.progress)
            }
        }
    }
    sliders.keys.forEach { it.setOnSeekBarChangeListener(listener) }

    // The engine knows the models of devices only: a room supports what its devices support.
    val engine = MeshEngineManager.shared.mEngine
    val types = if (isGroup) engine.getGroupComponent(name()).flatMap { engine.getComponentType(it) } else engine.getComponentType(name())
    root.findViewById<View>(R.id.layoutColorControl).apply { if (DEVICE_TYPE_LIGHT_HSL in types) show() else gone() }
    root.findViewById<View>(R.id.layoutTemperatureControl).apply { if (DEVICE_TYPE_LIGHT_CTL in types) show() else gone() }
}
