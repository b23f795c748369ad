package com.renbevia.smartplus.presentation.refactor_view.firmware

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.R
import com.renbevia.smartplus.data.OtaDevice
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshOTAState
import com.renbevia.smartplus.presentation.refactor_view.adddevice.AddDeviceViewModel
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * Firmware update of the provisioned bulbs, opened from the drawer. It lists the mesh's devices,
 * reads each one's firmware version in turn (mOTAEngine.connectComponent, one GATT connection at
 * a time), and fetches the firmware list from the firmware server (the add-device model). A bulb
 * with a newer firmware on the list gets an update button: the file is downloaded, then sent to
 * the bulb by mOTAEngine.startOtaUpgrade, and the version is read again when it is done.
 */
class FirmwareUpdateActivity : BaseActivity(R.layout.activity_firmware_update) {

    private val mViewModel: AddDeviceViewModel by viewModels()

    private val mOTAEngine get() = MeshEngineManager.shared.mOTAEngine

    /** The provisioned devices; otaState is a MeshOTAState value, -1 while no update runs. */
    private val mDevices = mutableListOf<OtaDevice>()

    /** Per device name: the version read from the bulb, or "" when the read failed. */
    private val mVersions = mutableMapOf<String, String>()

    /** Per device name: the bulb and the name it advertises, which the firmware list matches. */
    private val mBulbs = mutableMapOf<String, Pair<BluetoothDevice, String>>()

    /** The device whose version is being read, or null. */
    private var mReading: String? = null

    /** The device being updated, or null. */
    private var mUpdating: OtaDevice? = null

    private val mAdapter = FirmwareAdapter()

    override fun initIntent() {}

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar's connection indicator is not driven here, so it is hidden.
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_firmware_update)
        findViewById<RecyclerView>(R.id.recyclerViewFirmware).apply {
            layoutManager = LinearLayoutManager(this@FirmwareUpdateActivity)
            adapter = mAdapter
        }
        mOTAEngine.observeOTAChanged(this, { state, progress ->
            runOnUiThread { onOtaStatus(state, progress) }
        }, { device, bleName, version ->
            runOnUiThread { onVersionRead(device, bleName, version) }
        }, { state ->
            runOnUiThread { if (state == MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.value) onVersionFailed() }
        })
        mViewModel.mDevicesData.observe(this) {
            if (!it.first) Utility.snackBar(getString(R.string.msg_firmware_list_failed), findViewById(R.id.recyclerViewFirmware))
            mAdapter.notifyDataSetChanged()
        }
        mViewModel.sendProgressUpdate.observe(this) { onDownload(it.first, it.second, it.third) }

        mDevices.addAll(MeshEngineManager.shared.mEngine.allDevices.map { OtaDevice(it) })
        mAdapter.notifyDataSetChanged()
        mViewModel.getOtaFileUrl(tag = "FIRMWARE_UPDATE", null)
        readNextVersion()
    }

    /** Reads the version of the next device not read yet; one read at a time. */
    private fun readNextVersion() {
        if (mReading != null || mUpdating != null) return
        val next = mDevices.firstOrNull { !mVersions.containsKey(it.name) } ?: return
        mReading = next.name
        // Posted: the engine drops its version callback right after calling it, so a read asked
        // for from within that callback would never answer.
        findViewById<View>(R.id.recyclerViewFirmware).post { mOTAEngine.connectComponent(next.name) }
    }

    private fun onVersionRead(device: BluetoothDevice, bleName: String, version: ByteArray) {
        val name = mReading ?: return
        mVersions[name] = Utility.convertversionBytestoString(version)
        mBulbs[name] = Pair(device, bleName)
        mReading = null
        mAdapter.notifyDataSetChanged()
        readNextVersion()
    }

    private fun onVersionFailed() {
        mVersions[mReading ?: return] = ""
        mReading = null
        mAdapter.notifyDataSetChanged()
        readNextVersion()
    }

    /** The newest firmware version on the list for this device, or "" when none fits it. */
    private fun latestVersion(device: OtaDevice): String =
        mBulbs[device.name]?.let { mViewModel.getDeviceVersion(it.second) } ?: ""

    private fun updateAvailable(device: OtaDevice): Boolean {
        val version = mVersions[device.name]
        val latest = latestVersion(device)
        return !version.isNullOrEmpty() && latest.isNotEmpty() && mViewModel.checkUpdateAvailable(latest, version)
    }

    /** Downloads the device's firmware; the update starts when the download is done. */
    private fun startUpdate(device: OtaDevice) {
        val bulb = mBulbs[device.name] ?: return
        if (mUpdating != null || mReading != null) return
        val url = mViewModel.getDeviceSpecificURL(bulb.second)
        if (url.isEmpty()) return
        FileWrite.instance.save("FirmwareUpdate download for ${device.name}", FileWrite.Level.INFO)
        mUpdating = device
        device.otaState = MeshOTAState.OTA_UPGRADE_STATUS_CONNECTED.value
        device.progress = 0
        mAdapter.notifyDataSetChanged()
        mViewModel.downloadFirmwareFile(bulb.first, url, "Mesh_Firmware")
    }

    /** code: 1 = downloading, 2 = downloaded (detail is the file), 3 = failed (detail is why). */
    private fun onDownload(percent: Int, code: Int, detail: String) {
        val device = mUpdating ?: return
        when (code) {
            1 -> device.progress = percent / 2
            2 -> {
                device.destinationFile = detail
                mOTAEngine.startOtaUpgrade(device.name, detail)
            }
            3 -> finishUpdate(device, false)
        }
        mAdapter.notifyDataSetChanged()
    }

    /** The bulb's part of the update: progress takes the second half of the bar. */
    private fun onOtaStatus(state: Int, progress: Int) {
        val device = mUpdating ?: return
        when (state) {
            MeshOTAState.OTA_UPGRADE_STATUS_IN_PROGRESS.value -> {
                device.otaState = state
                device.progress = 50 + progress / 2
            }
            MeshOTAState.OTA_UPGRADE_STATUS_COMPLETED.value -> finishUpdate(device, true)
            MeshOTAState.OTA_UPGRADE_STATUS_DISCONNECTED.value -> finishUpdate(device, false)
        }
        mAdapter.notifyDataSetChanged()
    }

    /** Ends the update; after a success the bulb's version is read again. */
    private fun finishUpdate(device: OtaDevice, success: Boolean) {
        FileWrite.instance.save("FirmwareUpdate ${device.name} success=$success", FileWrite.Level.INFO)
        mUpdating = null
        device.otaState = -1
        device.progress = 0
        Utility.snackBar(
            getString(if (success) R.string.msg_firmware_updated else R.string.msg_firmware_update_failed),
            findViewById(R.id.recyclerViewFirmware)
        )
        if (success) mVersions.remove(device.name)
        mAdapter.notifyDataSetChanged()
        readNextVersion()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        mOTAEngine.removeObserver(this)
        super.onDestroy()
    }

    private inner class FirmwareAdapter : RecyclerView.Adapter<FirmwareAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val deviceName: TextView = view.findViewById(R.id.textDeviceName)
            val version: TextView = view.findViewById(R.id.textFirmwareVersion)
            val progress: ProgressBar = view.findViewById(R.id.progressFirmware)
            val update: Button = view.findViewById(R.id.buttonUpdateFirmware)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_firmware_device, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = mDevices[position]
            val version = mVersions[device.name]
            holder.deviceName.text = device.name
            holder.version.text = when {
                device.otaState != -1 -> getString(R.string.label_firmware_updating, device.progress)
                version == null -> getString(R.string.label_firmware_reading)
                version.isEmpty() -> getString(R.string.label_firmware_unknown)
                updateAvailable(device) -> getString(R.string.label_firmware_available, version, latestVersion(device))
                else -> getString(R.string.label_firmware_version, version)
            }
            holder.progress.visibility = if (device.otaState != -1) View.VISIBLE else View.GONE
            holder.progress.progress = device.progress
            holder.update.visibility = if (device.otaState == -1 && updateAvailable(device)) View.VISIBLE else View.GONE
            holder.update.setOnClickListener { startUpdate(device) }
        }

        override fun getItemCount(): Int = mDevices.size
    }
}
