package com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.telinkutility.LEDBleDevice

/**
 * The bulbs in range on the voice-assistant screen, one row each with an update button. The bulb
 * being updated (mUpdateDevice) shows its stage and progress with a cancel button; a bulb updated
 * here is marked done and offers to check for a newer update instead.
 */
class GoogleHomeAdapters(
    private val context: Context,
    val isAlexa: Boolean,
    private val delegate: GoogleHomeClickDelegate
) : RecyclerView.Adapter<GoogleHomeAdapters.GoogleHomeHolder>() {

    private val devices = ArrayList<LEDBleDevice>()
    private val upDevices = HashSet<String>()

    /** (device name, stage: 0 starting / 1 downloading / 2 updating, percent); "" when none. */
    private var mUpdateDevice = Triple("", 0, 0)

    /** Adds a bulb the scan reported, once per address. */
    fun addDevice(device: LEDBleDevice) {
        if (devices.none { it.macAddress == device.macAddress }) {
            devices.add(device)
            notifyItemInserted(devices.size - 1)
        }
    }

    fun setMUpdateDevice(updateDevice: Triple<String, Int, Int>) {
        mUpdateDevice = updateDevice
    }

    /** Marks the bulb of this name as updated to the assistant's firmware. */
    fun addUpDevice(deviceName: String) {
        upDevices.add(deviceName)
    }

    fun clearDeviceList() {
        devices.clear()
        notifyDataSetChanged()
    }

    /** Redraws the row of the bulb of this name. */
    fun upgradeItem(deviceName: String) {
        val index = devices.indexOfFirst { it.deviceName == deviceName }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount() = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = GoogleHomeHolder(
        LayoutInflater.from(context).inflate(R.layout.item_google_home_device, parent, false)
    )

    override fun onBindViewHolder(holder: GoogleHomeHolder, position: Int) {
        val device = devices[position]
        val isUp = upDevices.contains(device.deviceName)
        val isUpdating = mUpdateDevice.first.isNotEmpty() && mUpdateDevice.first == device.deviceName
        holder.deviceName.text = device.deviceName
        holder.imgDone.visibility = if (isUp) View.VISIBLE else View.GONE
        holder.buttonUpdate.setText(if (isUp) R.string.label_check_for_update else R.string.label_update)
        holder.buttonUpdate.visibility = if (isUpdating) View.GONE else View.VISIBLE
        holder.buttonUpdate.isEnabled = mUpdateDevice.first.isEmpty()
        holder.buttonUpdate.setOnClickListener {
            if (isUp) delegate.onCheckForUpdateDevice(device, holder) else delegate.onUpdateClick(device, holder)
        }
        holder.updateContainer.visibility = if (isUpdating) View.VISIBLE else View.GONE
        holder.updateLabel.setText(if (mUpdateDevice.second == 2) R.string.text_upgrading else R.string.text_retrieving_update)
        holder.updateProgress.progress = if (isUpdating) mUpdateDevice.third else 0
        holder.buttonCancel.setOnClickListener { delegate.cancelOTA(true) }
    }

    class GoogleHomeHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deviceName: TextView = view.findViewById(R.id.tvGoogleHomeDeviceName)
        val imgDone: ImageView = view.findViewById(R.id.imgGoogleHomeDone)
        val buttonUpdate: Button = view.findViewById(R.id.buttonGoogleHomeUpdate)
        val updateContainer: View = view.findViewById(R.id.googleHomeUpdateContainer)
        val updateLabel: TextView = view.findViewById(R.id.tvGoogleHomeUpdateLabel)
        val updateProgress: ProgressBar = view.findViewById(R.id.progressGoogleHomeUpdate)
        val buttonCancel: Button = view.findViewById(R.id.buttonGoogleHomeCancel)
    }

    /** What a row asks of the screen. */
    interface GoogleHomeClickDelegate {
        fun onUpdateClick(device: LEDBleDevice, holder: GoogleHomeHolder)
        fun onCheckForUpdateDevice(device: LEDBleDevice, holder: GoogleHomeHolder)
        fun downloadFirmwareFile(device: BluetoothDevice, holder: GoogleHomeHolder, node: String)
        fun onNodeClick(node: String, position: Int)
        fun cancelOTA(isEnablePressed: Boolean)
    }
}
