package com.renbevia.smartplus.presentation.refactor_view.adddevice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import com.renbevia.smartplus.utils.Constants

/**
 * The bulbs found by the scan, one row each. A mesh bulb offers to be added, a HomeKit bulb first
 * needs the mesh firmware (download button); the screen drives a row's progress through its holder.
 * Once added, a row offers its name for renaming and blinks the bulb when tapped.
 */
class AddDeviceListAdapters(private val delegate: BleDeviceDelegate) :
    RecyclerView.Adapter<AddDeviceListAdapters.BleDeviceViewHolder>() {

    private val devices = ArrayList<LEDBleDevice>()

    /** Adds a bulb the scan reported, once per address. */
    fun addDevice(device: LEDBleDevice) {
        if (devices.none { it.macAddress == device.macAddress }) {
            devices.add(device)
            notifyItemInserted(devices.size - 1)
        }
    }

    fun clearData() {
        devices.clear()
        notifyDataSetChanged()
    }

    /** The bulb provisioned under name now stands in the mesh as newName. */
    fun deviceProvisioned(name: String, newName: String) {
        val index = devices.indexOfFirst { it.deviceName == name }
        if (index >= 0) {
            devices[index].deviceName = newName
            devices[index].isProvisioned = true
            notifyItemChanged(index)
        }
    }

    fun changeDeviceNameInList(oldName: String, newName: String) {
        val index = devices.indexOfFirst { it.deviceName == oldName }
        if (index >= 0) {
            devices[index].deviceName = newName
            notifyItemChanged(index)
        }
    }

    override fun getItemCount() = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BleDeviceViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_ble_device, parent, false)
    )

    override fun onBindViewHolder(holder: BleDeviceViewHolder, position: Int) {
        val device = devices[position]
        val isHomeKit = device.deviceType == MeshEngineBLEAssistant.BLEDeviceType.HOME_KIT_UNPROVISIONED ||
                device.deviceType == MeshEngineBLEAssistant.BLEDeviceType.HOME_KIT_PROVISIONED
        holder.bleDeviceName.text = device.deviceName
        holder.bleDeviceName.tag = device.deviceName
        holder.progressiveBG.progress = 0
        holder.rlBleDeviceProgressContainer.visibility = View.GONE
        holder.cvDeviceDisconnectedContainer.visibility = View.GONE
        holder.imgAddDevice.visibility = if (device.isProvisioned || isHomeKit) View.GONE else View.VISIBLE
        holder.imgDownloadFirmware.visibility = if (!device.isProvisioned && isHomeKit) View.VISIBLE else View.GONE
        holder.provisioningDeviceLabel.visibility = if (device.isProvisioned) View.VISIBLE else View.GONE
        holder.provisioningDeviceLabel.setText(R.string.label_device_added)

        holder.imgAddDevice.setOnClickListener { whenIdle { delegate.onBleDeviceSelected(device, holder) } }
        holder.imgDownloadFirmware.setOnClickListener { whenIdle { delegate.downloadFirmwareFile(device, holder) } }
        holder.cancelOTA.setOnClickListener { delegate.cancelOTA() }
        holder.cvDeviceDisconnectedContainer.setOnClickListener { delegate.reConnectDevice(holder, device) }
        if (device.isProvisioned) {
            holder.bleDeviceName.setOnClickListener { whenIdle { delegate.renameComponent(device.deviceName) } }
            holder.itemView.setOnClickListener { whenIdle { delegate.testComponent(device.deviceName, true) } }
        } else {
            holder.bleDeviceName.setOnClickListener(null)
            holder.itemView.setOnClickListener(null)
        }
    }

    /** One bulb at a time: while one is provisioned or updated, taps only say so. */
    private fun whenIdle(action: () -> Unit) {
        if (Constants.isWorkingWithDevice) delegate.showMsg(R.string.msg_device_busy) else action()
    }

    class BleDeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val bleDeviceName: TextView = view.findViewById(R.id.bleDeviceName)
        val imgAddDevice: ImageView = view.findViewById(R.id.imgAddDevice)
        val imgDownloadFirmware: ImageView = view.findViewById(R.id.imgDownloadFirmware)
        val provisioningDeviceLabel: TextView = view.findViewById(R.id.provisioningDeviceLabel)
        val rlBleDeviceProgressContainer: View = view.findViewById(R.id.rlBleDeviceProgressContainer)
        val progressiveBG: ProgressBar = view.findViewById(R.id.progressiveBG)
        val cancelOTA: View = view.findViewById(R.id.cancelOTA)
        val cvDeviceDisconnectedContainer: View = view.findViewById(R.id.cvDeviceDisconnectedContainer)
    }

    /** What a row asks of the screen. */
    interface BleDeviceDelegate {
        fun onBleDeviceSelected(device: LEDBleDevice?, mHolder: BleDeviceViewHolder)
        fun downloadFirmwareFile(device: LEDBleDevice, mHolder: BleDeviceViewHolder)
        fun reConnectDevice(mHolder: BleDeviceViewHolder, bluetoothDevice: LEDBleDevice?)
        fun cancelOTA()
        fun updateOTA()
        fun renameComponent(deviceName: String?)

        /** testManually also switches a plain on/off device, which an automatic test leaves alone. */
        fun testComponent(deviceName: String?, testManually: Boolean = false)
        fun showMsg(messageID: Int)
    }
}
