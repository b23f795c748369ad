/*
 * Builds Firebase Analytics events for device and room changes and for the user's coarse address,
 * and every event goes out through sendEvent to logEvent. The address path runs in order:
 * sendAddressEvent reads the last known network location into the shared latLng, then launches a
 * coroutine on the main-thread scope. That coroutine geocodes latLng on the IO dispatcher and logs
 * the result as a "user_address" event. Because latLng is shared state, a geocode uses whatever
 * location was stored last.
 */
package com.renbevia.smartplus.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AnalyticsManager(private val mFireBaseAnalytics: FirebaseAnalytics) {
    /**
     * Latitude at index 0 and longitude at index 1, read by getAddressFromLocation; stays null
     * until a lookup finds a location and keeps its old value when a later lookup finds none.
     */
    var latLng: DoubleArray? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; work starts on Main, and
     * getAddressFromLocation moves the lookup itself to IO.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)


    fun sendDeleteDeviceEvent(deviceName: String, roomName: String, deviceCount: Int) {
        val params = Bundle()
        // The id is the prefix followed by the current epoch milliseconds, so repeated events get
        // distinct ids.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "delete_device" + System.currentTimeMillis())
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "$deviceName to $roomName")
        // Sent as text, so a count of 3 becomes "3".
        params.putString("device_count", deviceCount.toString())
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "delete_device_from_room")
        sendEvent("delete_device_from_room", params)
    }

    fun sendAddDeviceEvent(deviceName: String, roomName: String, deviceCount: Int) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "add_device" + System.currentTimeMillis())
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "$deviceName to $roomName")
        params.putString("device_count", deviceCount.toString())
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_device_to_room")
        sendEvent("add_device_to_room", params)
    }

    /**
     * Returns before anything is logged, because the event is sent later from a coroutine; without
     * coarse location permission nothing is sent.
     */
    fun sendAddressEvent(context: Activity) {
        getLocationFromLocationManager(context)
    }

    fun sendAddRoomEvent(roomName:String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "add_room" + System.currentTimeMillis())
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, roomName)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_room_to_network")
        sendEvent("add_room_to_network", params)
    }

    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    private fun getLocationFromFusedLocationProviderClient(context: Activity) {
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        // Only coarse permission is checked, so an app holding just fine location returns here.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // The Activity-bound listener is removed when the activity stops, and a null last location
        // logs nothing.
        fusedLocationProviderClient.lastLocation.addOnSuccessListener(context){ location ->
            location?.let {
                latLng = doubleArrayOf(location.latitude, location.longitude)
                coroutineScope.launch {
                    val address = getAddressFromLocation(context)
                    sendEventToFirebase(address)
                }
            }
        }
    }

    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    private fun getLocationFromLocationManager(context: Activity){
        // Only coarse permission is checked here; without it no event is launched.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Only the network provider's last location is read, so with GPS enabled alone latLng
        // keeps its previous value.
        if(gpsEnabled || networkEnabled){
            if (networkEnabled){
                locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?.let { location ->
                        latLng = doubleArrayOf(location.latitude, location.longitude)
                    }
            }
        }
        // Launched whether or not a location was found, so with latLng still null an event is
        // logged with a null address.
        coroutineScope.launch {
            val address = getAddressFromLocation(context)
            sendEventToFirebase(address)
        }
    }

    /**
     * Returns "subAdminArea, adminArea, countryName" for the first match, or null when latLng is
     * null, no address matches, or the lookup throws IOException.
     */
    suspend fun getAddressFromLocation(context: Activity): String? {
        var strAddress: String? = null
        val geoCoder = Geocoder(context, Locale.getDefault())
        return withContext(Dispatchers.IO) {
            try {
                latLng?.let { latLng ->
                    val addresses: List<Address> = geoCoder.getFromLocation(latLng[0], latLng[1], 1)!!
                    if (addresses.isNotEmpty()) {
                        val address: Address = addresses[0]
                        // Missing parts appear as the text "null" through the template, for
                        // example "null, Bavaria, Germany".
                        address.let { strAddress = "${it.subAdminArea}, ${it.getAdminArea()}, ${it.countryName}" }
                    }
                }
                strAddress
            } catch (ignored: IOException) {
                strAddress
            }
        }
    }

    /**
     * A null address is stored as a null item name and the event is still logged.
     */
    fun sendEventToFirebase(address: String?) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "user_address" + System.currentTimeMillis())
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, address)
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "user_address")
        sendEvent("user_address", params)
    }


    /**
     * Every event in this class passes through here, so the event name and params reach logEvent
     * unchanged.
     */
    private fun sendEvent(key: String, params: Bundle) {
        mFireBaseAnalytics.logEvent(key, params)
    }

}
