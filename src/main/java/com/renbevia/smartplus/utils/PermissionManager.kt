/*
 * Checks and requests the location and storage permissions on an activity's behalf. Every check
 * reports granted below Android 6, where permissions are granted at install time; from Android 6
 * on, the grant is read through ContextCompat. Storage takes two paths: below Android 11 it is the
 * write-external-storage permission, and from Android 11 on it is the all-files access setting.
 * The request method opens whichever screen matches the check. The answer to a request reaches the
 * calling activity with the given requestCode, so the caller checks again there.
 */
package com.renbevia.smartplus.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import javax.inject.Inject

class PermissionManager @Inject constructor()  {

    var context: Context? = null

    /**
     * Anything but PERMISSION_GRANTED, such as a denial, returns false.
     */
    private fun hasPermission(context: Context, permissionName: String): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(context, permissionName)
        return permissionCheck == PackageManager.PERMISSION_GRANTED
    }

    fun isMarshmallowAndAbove(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }

    /**
     * Asks for a single permission; the answer reaches the activity's onRequestPermissionsResult
     * with requestCode.
     */
    private fun <T : Activity> askPermission(activity: T, permissionString: String, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf ( permissionString ), requestCode)
    }


    fun hasLocationPermission(context: Context): Boolean {
        if (!isMarshmallowAndAbove()) {
            return true
        }
        return hasPermission(context, LOCATION_PERMISSION)
    }

    fun <T : Activity> requestLocationPermission(activity: T, requestCode: Int) {
        askPermission(activity, LOCATION_PERMISSION, requestCode)
    }

    fun hasStoragePermission(context: Context):Boolean{
        if (!isMarshmallowAndAbove()) {
            return true
        }
        // From Android 11 the check is all-files access, which requestStoragePermssion asks for
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return hasPermission(context, STORAGE_PERMISSION)
        }else{
            return Environment.isExternalStorageManager()
        }

    }

    /**
     * From Android 11 all-files access is granted in the system settings, not by a permission
     * request, so the app's page there is opened; the result comes back with this requestCode.
     */
    fun <T : Activity> requestStoragePermssion(activity: T, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName)), requestCode)
        } else {
            // Below Android 11, storage is an ordinary runtime permission request.
            askPermission(activity, STORAGE_PERMISSION, requestCode)
        }
    }

    companion object {
        const val LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
        const val STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
