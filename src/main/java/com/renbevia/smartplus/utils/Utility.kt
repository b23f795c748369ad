package com.renbevia.smartplus.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.preference.PreferenceManager
import com.evbenia.meshenginelib.db.dao.MeshConfigFileDaoHelper
import com.google.android.material.snackbar.Snackbar
import com.renbevia.smartplus.R
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.google.gson.JsonObject
import com.renbevia.smartplus.api.YonomiConstants
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.room.AppDatabase
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Helpers the screens, the cloud handlers and the mesh code share: device name and id lookups in
 * the local database, the server clock, network checks, messages, and the local mesh files.
 */
class Utility {
    companion object {
        /**
         * The folder of the mesh network files: the mesh library keeps them in the app's files
         * folder, under the paths its config records hold. Set at start.
         */
        var internalMeshFolderPath: String = ""
            private set

        fun setInternalMeshFolderPath(context: Context) {
            internalMeshFolderPath = context.filesDir.absolutePath
        }

        /**
         * Deletes this phone's mesh network files and the mesh library's records of them, so the
         * next account starts without a network.
         */
        fun deleteNetworkFiles(@Suppress("UNUSED_PARAMETER") context: Context) {
            for (config in MeshConfigFileDaoHelper.getAllMeshConfigWithoutCheck().values) {
                File(internalMeshFolderPath, config.second).delete()
            }
            MeshConfigFileDaoHelper.clearAllMeshConfig()
        }

        /** Stores the version of the network file this phone holds ("local_network_version"). */
        fun setLocalNetworkVersion(context: Context, version: Int) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("local_network_version", version).apply()
        }

        /**
         * Empties the device tables (cloud devices and provisioned devices). The accounts stay:
         * logout keeps the user row with a blank token.
         */
        fun resetCompleteDatabase() {
            val db = AppDatabase.instance
            db.deviceDao.devices.forEach { db.deviceDao.deleteDevice(it) }
            db.provisionedDeviceDao.deleteAllProvisionedDevices()
        }

        /** The cloud id of the device or room with this mesh name, or "" when none is known. */
        fun getDeviceIDFromName(name: String?): String {
            if (name == null) return ""
            return AppDatabase.instance.deviceDao.getDevicesWithId(name).firstOrNull()?.deviceId ?: ""
        }

        /** The mesh name of the device or room with this cloud id, or "" when none is known. */
        fun getNameFromDeviceID(deviceId: String?): String {
            if (deviceId == null) return ""
            return AppDatabase.instance.deviceDao.getDeviceInfo(deviceId).firstOrNull()?.deviceName ?: ""
        }

        /**
         * The cloud device type of a mesh component of this type (DeviceTypeConstants): every
         * component the app adds is a bulb; rooms are "virtual-light-group" devices.
         */
        fun getDeviceTypeIdFromComponentType(@Suppress("UNUSED_PARAMETER") type: Int): String =
            YonomiConstants.DEVICE_TYPE_ID_BULB

        /**
         * The cloud device of a mesh device: its mesh name, the text before its first '-' as display
         * name ("A19-3F2C" gives "A19") and the default light state; null when the engine reports no
         * component type for it, and the first type picks the device type.
         */
        fun newCloudDevice(deviceName: String): Device? {
            val types = MeshEngineManager.shared.mEngine.getComponentType(deviceName)
            if (types.isEmpty()) return null
            val custom = JsonObject()
            custom.addProperty("name", deviceName.split("-")[0])
            custom.addProperty("deviceMeshName", deviceName)
            custom.addProperty("power", true)
            custom.addProperty("brightness", 100)
            custom.addProperty("saturation", 100)
            custom.addProperty("hue", 0)
            custom.addProperty("temperature", 2700)
            return Device()
                .devicetypeId(getDeviceTypeIdFromComponentType(types[0]))
                .physicalId(System.currentTimeMillis().toString())
                .custom(custom)
        }

        /** The icon of a device in lists: every device the app adds is a bulb. */
        fun getIconForDevice(@Suppress("UNUSED_PARAMETER") deviceName: String): Int = R.drawable.ic_device_bulb

        /** A version read as bytes from a bulb, each byte a number: {1, 2, 10} gives "1.2.10". */
        fun convertversionBytestoString(bytes: ByteArray): String =
            bytes.joinToString(".") { (it.toInt() and 0xFF).toString() }

        /**
         * The firmware file URL for this device from the firmware list JSON, shaped
         * {"firmware": [{"name": "...", "version": "...", "url": "..."}]}: the first entry whose
         * name is part of the device's name (as BleWrapper matches names), or "" when none fits.
         */
        fun getFirmwareUrlFromResponse(response: String, deviceName: String): String {
            try {
                val list = JSONObject(response).optJSONArray("firmware") ?: return ""
                for (i in 0 until list.length()) {
                    val entry = list.getJSONObject(i)
                    val name = entry.optString("name")
                    if (name.isNotEmpty() && deviceName.contains(name)) {
                        return entry.optString("url")
                    }
                }
            } catch (e: JSONException) {
                LogUtil.e(e)
            }
            return ""
        }

        /**
         * The server's time now, in milliseconds: the time the time server gave at start-up
         * ("server_time") plus the time elapsed since ("elapse_real_time").
         */
        fun getServerTimestamp(): Long {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ActivityStackManager.application)
            return prefs.getLong("server_time", 0) +
                    (SystemClock.elapsedRealtime() - prefs.getLong("elapse_real_time", 0))
        }

        /** Whether the phone has a connected network (the form that works from the app's minimum SDK on). */
        @Suppress("DEPRECATION")
        fun isConnectedToInternet(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }

        /** As [isConnectedToInternet]; when offline it also says so in a snackbar on [view]. */
        fun isConnectedToInternetElseShow(context: Context, view: View): Boolean {
            if (isConnectedToInternet(context)) return true
            snackBar(context.getString(R.string.NO_INTERNET), view)
            return false
        }

        fun isStringNullOrWhiteSpace(text: String?): Boolean = text.isNullOrBlank()

        /** The text without its trailing spaces. */
        fun removedSpaceAtLast(text: String): String = text.trimEnd()

        /** The JSON object {"0": "A", "1": "B"} as the map 0 to "A", 1 to "B". */
        fun jsonToMap(json: JSONObject): Map<Int, String> {
            val map = HashMap<Int, String>()
            for (key in json.keys()) {
                map[key.toInt()] = json.getString(key)
            }
            return map
        }

        /** Opens the web page in the browser. */
        fun openCustomTab(activity: Activity, url: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        fun snackBar(message: String, view: View) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
        }
    }
}
