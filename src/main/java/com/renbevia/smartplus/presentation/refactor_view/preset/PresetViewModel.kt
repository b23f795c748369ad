package com.renbevia.smartplus.presentation.refactor_view.preset

import android.app.Application
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renbevia.smartplus.data.DeviceType
import com.renbevia.smartplus.data.RoutineBean
import com.renbevia.smartplus.data.RoutineTaskBean
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.LogUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The routines of this phone and their running. Routines are kept as one JSON list in the default
 * preferences under KEY_ROUTINES; every change rewrites the list and posts it to mList.
 */
class PresetViewModel(application: Application) : AndroidViewModel(application) {

    val mList: MutableLiveData<List<RoutineBean>> = MutableLiveData()

    private val preferences = PreferenceManager.getDefaultSharedPreferences(application)

    /** Reads the stored routines into mList. */
    fun getPresetInfo() {
        mList.value = loadRoutines()
    }

    /** The stored routine with this uuid, or null. */
    fun getRoutine(uuid: String): RoutineBean? = loadRoutines().find { it.uuid == uuid }

    /** Stores the routine, replacing the one with the same uuid, and refreshes mList. */
    fun saveRoutine(routine: RoutineBean) {
        val routines = loadRoutines().filter { it.uuid != routine.uuid } + routine
        storeRoutines(routines)
    }

    fun deleteRoutine(uuid: String) {
        storeRoutines(loadRoutines().filter { it.uuid != uuid })
    }

    /**
     * Sends each task to the bulbs, one at a time: the engine takes one command at once, so each
     * waits for its answer (at most COMMAND_TIMEOUT_MS) before the next goes out.
     */
    fun performRoutine(routine: RoutineBean) {
        viewModelScope.launch {
            LogUtil.d("perform routine ${routine.routineName}")
            routine.tasks.forEach { performTask(it) }
        }
    }

    private suspend fun performTask(task: RoutineTaskBean) {
        val engine = MeshEngineManager.shared.mEngine
        val name = task.deviceName
        // Half the brightness percentage, at least 1, as the device screen (NodeViewModel) sends it.
        val lightness = (task.lightness / 2).coerceAtLeast(1)
        awaitCommand { done ->
            when {
                task.isOff -> engine.setOnOff(name, false) { _, _, _, _ -> done() }
                task.deviceType == DeviceType.DEVICE_TYPE_SWITCH -> engine.setOnOff(name, true) { _, _, _, _ -> done() }
                // The task keeps the picked colour; the mesh takes its hue.
                task.deviceType == DeviceType.DEVICE_TYPE_HSL && task.color != 0 -> engine.setHSL(
                    name, FloatArray(3).also { ColorUtils.colorToHSL(task.color, it) }[0].toInt(), task.saturation, lightness
                ) { _, _, _, _, _, _ -> done() }
                task.deviceType == DeviceType.DEVICE_TYPE_CTL && task.cct != 0 ->
                    engine.setCTL(name, lightness, task.cct) { _, _, _, _, _, _, _, _ -> done() }
                else -> engine.setBrightness(name, lightness) { _, _, _, _, _, _ -> done() }
            }
        }
    }

    /** Runs the command and waits until it calls done() or the timeout passes. */
    private suspend fun awaitCommand(command: (done: () -> Unit) -> Pair<Int, String>) {
        withTimeoutOrNull(COMMAND_TIMEOUT_MS) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val result = command { if (continuation.isActive) continuation.resume(Unit) }
                LogUtil.d("routine task sent: $result")
            }
        }
    }

    private fun loadRoutines(): List<RoutineBean> {
        val json = preferences.getString(KEY_ROUTINES, null) ?: return emptyList()
        return Gson().fromJson(json, object : TypeToken<List<RoutineBean>>() {}.type)
    }

    private fun storeRoutines(routines: List<RoutineBean>) {
        preferences.edit().putString(KEY_ROUTINES, Gson().toJson(routines)).apply()
        mList.value = routines
    }

    companion object {
        const val KEY_ROUTINES = "routines"
        const val COMMAND_TIMEOUT_MS = 3000L
    }
}
