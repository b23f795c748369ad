/*
 * Parcelable preset of colour, saturation and lightness for a list of device names, with a random
 * UUID as its default id. writeToParcel and Creator.createFromParcel must use the same field
 * order: two strings, then three ints, then a string list.
 */
package com.renbevia.smartplus.data

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

class PresetBean(
    var uuid: String = UUID.randomUUID().toString(),
    var presetName: String = "",
    var color: Int = 0,
    var saturation: Int = 0,
    var lightness: Int = 0,
    var deviceList: MutableList<String> = mutableListOf(),

    ) : Parcelable {
    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uuid)
        dest.writeString(presetName)
        dest.writeInt(color)
        dest.writeInt(saturation)
        dest.writeInt(lightness)
        dest.writeStringList(deviceList)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PresetBean> = Creator()
    }

    @Suppress("DEPRECATION")
    class Creator : Parcelable.Creator<PresetBean> {
        /**
         * Reads fields in the order writeToParcel wrote them. A null string or list makes !! throw
         * NullPointerException, so no preset is built.
         */
        override fun createFromParcel(source: Parcel): PresetBean {
            return PresetBean(
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.createStringArrayList()!!
            )
        }

        override fun newArray(size: Int): Array<PresetBean?> {
            return arrayOfNulls(size)
        }
    }
}
