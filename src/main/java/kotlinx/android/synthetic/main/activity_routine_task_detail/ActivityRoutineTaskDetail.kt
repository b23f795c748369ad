/*
 * Extension properties on Activity that give the routine task detail screen its views by id, each
 * cast to the class it declares. Among these are the app's own CustomSeekBar and
 * DiamondPickerControl components.
 */
package kotlinx.android.synthetic.main.activity_routine_task_detail

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.components.CustomSeekBar
import com.renbevia.smartplus.presentation.components.diamondview.DiamondPickerControl

/**
 * The views of layout activity_routine_task_detail that RoutineTaskDetailActivity reads by id, in
 * place of the retired synthetic accessors: each looks its view up on every read.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.img_status_indicator: ImageView get() = findViewById(R.id.img_status_indicator)
val Activity.btn_status_indicator: Button get() = findViewById(R.id.btn_status_indicator)
val Activity.brightnessNode: View get() = findViewById(R.id.brightnessNode)
val Activity.textProgressPercentNode: TextView get() = findViewById(R.id.textProgressPercentNode)
/**
 * seekBarNode and customSeekBar are separate ids with separate types, and reading one never yields
 * the other.
 */
val Activity.seekBarNode: SeekBar get() = findViewById(R.id.seekBarNode)
val Activity.customSeekBar: CustomSeekBar get() = findViewById(R.id.customSeekBar)
val Activity.colorPickerGroup: View get() = findViewById(R.id.colorPickerGroup)
val Activity.layoutButtonChangeColorNode: View get() = findViewById(R.id.layoutButtonChangeColorNode)
val Activity.layoutButtonChangeCCTNode: View get() = findViewById(R.id.layoutButtonChangeCCTNode)
/**
 * Cast to the app's DiamondPickerControl, so the layout must inflate that class at this id, as it
 * must for imageNodeCCTPicker below. A plain View there fails when it is read.
 */
val Activity.imageNodeColorPicker: DiamondPickerControl get() = findViewById(R.id.imageNodeColorPicker)
val Activity.imageNodeCCTPicker: DiamondPickerControl get() = findViewById(R.id.imageNodeCCTPicker)
/**
 * The views from here down are typed only as View, so callers get the View members and nothing of
 * their layout class.
 */
val Activity.turnButtonONOFF: View get() = findViewById(R.id.turnButtonONOFF)
val Activity.rrDetailsTurnON: View get() = findViewById(R.id.rrDetailsTurnON)
val Activity.rrDetailsTurnOFF: View get() = findViewById(R.id.rrDetailsTurnOFF)
val Activity.switchContainer: View get() = findViewById(R.id.switchContainer)
val Activity.rrsDetailsTurnON: View get() = findViewById(R.id.rrsDetailsTurnON)
val Activity.rrsDetailsTurnOFF: View get() = findViewById(R.id.rrsDetailsTurnOFF)
