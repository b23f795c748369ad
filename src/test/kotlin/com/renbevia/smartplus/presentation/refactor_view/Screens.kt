package com.renbevia.smartplus.presentation.refactor_view

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshProvisionState
import com.renbevia.smartplus.telinkutility.LEDBleDevice
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/*
 * What the tests of the drawer screens share: bulbs put into rooms as the app does, the screens
 * the app started opened in turn, results handed back, rows found and bulbs read.
 */

/**
 * Puts the bulbs advertising [names] (stubs/telink-bulbs.json) into a new room [room] as the app
 * does: CreateRoomViewModel creates the group, AddDeviceActivity scans through
 * MeshEngineBLEManager and force-provisions each picked bulb into the room.
 */
fun provisionInto(owner: LifecycleOwner, room: String, vararg names: String) {
    val engine = MeshEngineManager.shared.mEngine
    engine.createGroup(room)
    val found = mutableMapOf<String, LEDBleDevice>()
    MeshEngineBLEManager.shared.observeBLEManagerChanged(owner, { status, device ->
        if (status == MeshEngineBLEAssistant.BleScanStatus.IN_SUCCESS) found[device.deviceName] = device
    }, null)
    MeshEngineBLEManager.shared.startBLEScan()
    check(AppFixture.until(30_000) { names.all { it in found } }) { "not found: ${names.toList() - found.keys}" }
    MeshEngineBLEManager.shared.stopBLEScan()
    AppFixture.idle(2000)
    for (name in names) {
        var done = false
        engine.forceProvisionDevice(room, found[name]!!.uuid!!, name) { _, state ->
            if (state == MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value ||
                state == MeshProvisionState.ENGINE_PROVISION_STATUS_FAILED.value) done = true
        }
        check(AppFixture.until(30_000) { done } && name in engine.getGroupComponent(room)) { "$name not provisioned into $room" }
    }
}

/** The activity of [cls] the app started last, created and shown. */
fun <T : Activity> opened(cls: Class<T>): ActivityController<T> {
    val intent = generateSequence { AppFixture.nextStarted() }.first { it.component?.className == cls.name }
    return Robolectric.buildActivity(cls, intent).setup().also { AppFixture.idle(100) }
}

/** Opens the [cls] screen [parent] started for a result, lets [act] use it, hands the result back. */
fun <T : Activity> forResult(parent: Activity, cls: Class<T>, act: (T) -> Unit) {
    val started = generateSequence { shadowOf(parent).nextStartedActivityForResult }
        .first { it.intent.component?.className == cls.name }
    val child = Robolectric.buildActivity(cls, started.intent).setup().get()
    AppFixture.idle(100)
    act(child)
    AppFixture.idle(100)
    assertEquals(true, child.isFinishing)
    shadowOf(parent).callOnActivityResult(started.requestCode, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    AppFixture.idle(100)
}

/** The texts of the [id] views of the rows shown. */
fun RecyclerView.texts(id: Int): List<String> =
    (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

/** The row whose [id] view shows [text]. */
fun RecyclerView.row(id: Int, text: String): View =
    (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(id).text == text }

/** A finger put down in the middle of [view] and lifted at its right edge, half way down. */
fun swipeRight(view: View) {
    val y = view.height / 2f
    listOf(MotionEvent.ACTION_DOWN to view.width / 2f, MotionEvent.ACTION_MOVE to view.width * 0.75f, MotionEvent.ACTION_UP to view.width.toFloat())
        .forEachIndexed { i, (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, action, x, y, 0)) }
    AppFixture.idle(500)
}

/** What the engine reads back from the mesh: [send] passes the answer on. */
fun <T : Any> ask(send: ((T) -> Unit) -> Unit): T {
    var answer: T? = null
    send { answer = it }
    check(AppFixture.until { answer != null }) { "no answer" }
    return answer!!
}

/** A bulb's or room's on/off (1 on) and its HSL or CTL values, as the engine reads them. */
fun onOff(name: String) = ask<Int> { r -> MeshEngineManager.shared.mEngine.getOnOff(name) { _, _, _, v -> r(v) } }
fun hsl(name: String) = ask<List<Int>> { r -> MeshEngineManager.shared.mEngine.getHSL(name) { _, _, _, h, s, l -> r(listOf(h, s, l)) } }
fun ctl(name: String) = ask<List<Int>> { r -> MeshEngineManager.shared.mEngine.getCTL(name) { _, _, _, l, t, _, _, _ -> r(listOf(l, t)) } }
