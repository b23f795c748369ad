package com.renbevia.smartplus.data

import android.os.Parcel
import android.os.Parcelable

/**
 * One step of a routine: the room (isGroup) or device it acts on and the state it sets there.
 * isOff true turns it off; otherwise it goes to lightness (1..100) and, by deviceType, to the
 * colour (color and saturation) or the colour temperature (cct). A color or cct of 0 means none
 * was picked, so only the lightness is set.
 */
class RoutineTaskBean(
    var deviceName: String = "",
    var isGroup: Boolean = false,
    var isOff: Boolean = false,
    var deviceType: DeviceType = DeviceType.DEVICE_TYPE_HSL,
    var lightness: Int = 100,
    var color: Int = 0,
    var saturation: Int = 0,
    var cct: Int = 0
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Fields are written in the exact order createFromParcel reads them, so change both together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceName)
        dest.writeInt(if (isGroup) 1 else 0)
        dest.writeInt(if (isOff) 1 else 0)
        dest.writeString(deviceType.name)
        dest.writeInt(lightness)
        dest.writeInt(color)
        dest.writeInt(saturation)
        dest.writeInt(cct)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android requires to recreate parcels.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<RoutineTaskBean> = object : Parcelable.Creator<RoutineTaskBean> {
            override fun createFromParcel(source: Parcel): RoutineTaskBean = RoutineTaskBean(
                source.readString()!!,
                source.readInt() == 1,
                source.readInt() == 1,
                DeviceType.valueOf(source.readString()!!),
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readInt()
            )

            override fun newArray(size: Int): Array<RoutineTaskBean?> = arrayOfNulls(size)
        }
    }
}
