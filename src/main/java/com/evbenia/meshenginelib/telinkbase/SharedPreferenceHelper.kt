package com.evbenia.meshenginelib.telinkbase

import android.content.Context

/**
 * The library's preferences. The file and key names are the ones SmartPlusApplication resets at each
 * start, so the count MeshCore keeps runs per app launch.
 */
object SharedPreferenceHelper {
    private const val FILE = "telink_shared"
    private const val KEY_MESH_CORE_INIT_COUNT = "com.telink.bluetooth.light.meshcoreinitcount"

    fun getMeshCoreInitCount(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_MESH_CORE_INIT_COUNT, 0)

    fun setMeshCoreInitCount(context: Context, count: Int) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_MESH_CORE_INIT_COUNT, count).apply()
    }
}
