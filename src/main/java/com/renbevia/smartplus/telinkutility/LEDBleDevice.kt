/*
 * Passes a Bluetooth LE light device between Android components by flattening its name, UUID
 * forms, MAC address, type, category, platform device and provisioning flag into a Parcel. CREATOR
 * rebuilds it by reading the values back in the same order, so writeToParcel and createFromParcel
 * must change together.
 */
package com.renbevia.smartplus.telinkutility

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import java.util.UUID

data class LEDBleDevice (
    var deviceName: String,
    var uuid: UUID ? = null,
    var uuidByte: ByteArray? = null,
    var macAddress: String,
    var deviceType: MeshEngineBLEAssistant.BLEDeviceType,
    var deviceCategory : MeshEngineBLEAssistant.BLEDeviceCategory,
    var device: BluetoothDevice,
    var isProvisioned: Boolean = false
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceName)
        // The UUID is written as a Serializable and the raw bytes with writeByteArray, so a null
        // in either field reads back as null.
        dest.writeSerializable(uuid)
        dest.writeByteArray(uuidByte)
        dest.writeString(macAddress)
        // Enums are stored by constant name, so renaming a constant makes valueOf throw when an
        // older parcel is read.
        dest.writeString(this.deviceType.name)
        dest.writeString(this.deviceCategory.name)
        // The device is written inline, so the reader calls BluetoothDevice.CREATOR directly at
        // this same position.
        device.writeToParcel(dest, 0)
        // The flag is stored as 1 or 0, and the reader treats any nonzero value as true.
        dest.writeInt(if (isProvisioned) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LEDBleDevice> {
            override fun createFromParcel(source: Parcel): LEDBleDevice {
                return LEDBleDevice(
                    source.readString()!!,
                    source.readSerializable() as UUID?,
                    source.createByteArray(),
                    source.readString()!!, MeshEngineBLEAssistant.BLEDeviceType.valueOf(source.readString()!!),
                    MeshEngineBLEAssistant.BLEDeviceCategory.valueOf(source.readString()!!),  BluetoothDevice.CREATOR.createFromParcel(source),
                    source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<LEDBleDevice?> {
                return arrayOfNulls(size)
            }
        }
    }
}
