/*
 * Picks an icon for an image view, either from a room's display name or, through Utility, from a
 * device name.
 */
package com.renbevia.smartplus.ext

import android.widget.ImageView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.Utility

fun ImageView.setImageByGroupName(groupName:String){

    // Names are compared exactly, and case-sensitively, against string resources in the view's
    // current locale. A room name saved in another language or with different casing gets the
    // default icon.
    setImageResource(when{
        groupName == context.getString(R.string.room_name_baby_room) -> R.drawable.ic_baby_room
        groupName == context.getString(R.string.room_name_bathroom) -> R.drawable.ic_bathroom
        groupName == context.getString(R.string.room_name_dining_room) -> R.drawable.ic_dining_room
        groupName == context.getString(R.string.room_name_kitchen) -> R.drawable.ic_kitchen_02
        groupName == context.getString(R.string.room_name_living_room) -> R.drawable.ic_living_room
        groupName == context.getString(R.string.room_name_bedroom) -> R.drawable.ic_bedroom
        groupName == context.getString(R.string.room_name_office) -> R.drawable.ic_study_room
        else ->  R.drawable.ic_default_room
    })
}

fun ImageView.setImageByDeviceName(deviceName:String){
    // The icon choice depends entirely on what Utility.getIconForDevice returns for this name.
    setImageResource(Utility.getIconForDevice(deviceName))
}
