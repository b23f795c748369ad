/*
 * Carries optional light-state values for a request body, and Gson reads and writes each property
 * under its SerializedName.
 */
package com.renbevia.smartplus.api.model

import com.google.gson.annotations.SerializedName

class CRequest(){

    @SerializedName("power")
    var power : Boolean? = null

    @SerializedName("hue")
    var hue : Int? = null

    @SerializedName("brightness")
    var brightness : Int? = null

    @SerializedName("saturation")
    var saturation : Int? = null

    @SerializedName ("temperature")
    var temperature : Int? = null

    /**
     * Builds a plain text summary by string concatenation, so unset fields print as null.
     */
    override fun toString(): String {
        return  "power:" + power + "," +
                "hue:" + hue + "," +
                "brightness:" + brightness + "" +
                "saturation:" + saturation + "" +
                "," + "temperature:" + temperature
    }
}
