/*
 * Builds, runs, edits and deletes routines through RoutinesActivity, RoutineDetailActivity and the
 * task screens, then checks the routine lists and the bulbs. Routines persist for the whole
 * process, so each test names its own, and the bulbs may be provisioned only once, which one test
 * does. The helpers nest in a fixed order: create opens a detail screen, task then picks a target
 * on RoutineTaskActivity and sets it on RoutineTaskDetailActivity, with each step's result
 * returned through forResult, and confirming saves the routine. After a save, pausing and resuming
 * the list, and Home, makes them show the stored routines.
 */
package com.renbevia.smartplus.presentation.refactor_view.routine

import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.presentation.refactor_view.ask
import com.renbevia.smartplus.presentation.refactor_view.ctl
import com.renbevia.smartplus.presentation.refactor_view.forResult
import com.renbevia.smartplus.presentation.refactor_view.home.HomeActivity
import com.renbevia.smartplus.presentation.refactor_view.hsl
import com.renbevia.smartplus.presentation.refactor_view.onOff
import com.renbevia.smartplus.presentation.refactor_view.opened
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.presentation.refactor_view.provisionInto
import com.renbevia.smartplus.presentation.refactor_view.row
import com.renbevia.smartplus.presentation.refactor_view.swipeRight
import com.renbevia.smartplus.presentation.refactor_view.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu

/** Routines made, shown, run, edited and deleted through the screens, against the bulb stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoutinesTest {

    /**
     * Home with the rooms Kitchen and Hall, with T-Bulb-RGB and T-Bulb-CT in them if [bulbs]
     * (the bulbs stay provisioned for the rest of the process, so one test per class takes them).
     */
    private fun home(email: String, bulbs: Boolean = false) = AppFixture.home(email).also {
        // Provisioning puts real mesh devices into the rooms; otherwise only empty groups with the
        // same room names are created.
        if (bulbs) {
            provisionInto(it.get(), "Kitchen", "T-Bulb-RGB")
            provisionInto(it.get(), "Hall", "T-Bulb-CT")
        } else listOf("Kitchen", "Hall").forEach { room -> MeshEngineManager.shared.mEngine.createGroup(room) }
    }

    /** The routine list, opened from the drawer's preset item. */
    private fun routines(home: HomeActivity): ActivityController<RoutinesActivity> {
        // The drawer item is triggered through its menu, as a tap on it would be, and
        // RoutinesActivity opens as the result.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.navPreset, 0)
        return opened(RoutinesActivity::class.java)
    }

    private fun list(activity: RoutinesActivity) = activity.findViewById<RecyclerView>(R.id.recyclerViewRoutines)

    /** The routine's name, then its task on [target] as [set] leaves it, confirmed. */
    private fun task(detail: RoutineDetailActivity, target: String, set: (RoutineTaskDetailActivity) -> Unit) {
        detail.findViewById<View>(R.id.buttonAddTask).performClick()
        // Nested forResult calls follow the real chain: the device picker starts the task detail
        // screen, and each result is handed back to the screen that started it.
        forResult(detail, RoutineTaskActivity::class.java) { pick ->
            pick.findViewById<RecyclerView>(R.id.recyclerViewDevices).row(R.id.deviceName, target).performClick()
            forResult(pick, RoutineTaskDetailActivity::class.java) { edit(it, set) }
        }
    }

    private fun edit(screen: RoutineTaskDetailActivity, set: (RoutineTaskDetailActivity) -> Unit) {
        set(screen)
        // Confirming through the menu is what returns the task to the screens before it.
        shadowOf(screen).clickMenuItem(R.id.mark_as_confirm)
    }

    private fun brightness(screen: RoutineTaskDetailActivity, percent: Int) {
        val bar = screen.findViewById<SeekBar>(R.id.seekBarNode)
        bar.progress = percent
        // Setting progress from code does not trigger the touch-stop callback, so it is called
        // directly, as releasing the bar would.
        screen.onStopTrackingTouch(bar)
    }

    /**
     * [name] from the list's add button: Kitchen on at 40% red, [second] at 60% (and 6500 K). The
     * routines stay stored for the rest of the process, so each test names its own.
     */
    private fun create(list: ActivityController<RoutinesActivity>, name: String, second: String = "Hall") {
        list.get().findViewById<View>(R.id.buttonAddRoutine).performClick()
        val detail = opened(RoutineDetailActivity::class.java).get()
        detail.findViewById<EditText>(R.id.editRoutineName).setText(name)
        task(detail, "Kitchen") {
            it.findViewById<View>(R.id.rrDetailsTurnON).performClick()
            brightness(it, 40)
            // Swiping the colour picker to the right gives the red named in the doc comment.
            swipeRight(it.findViewById(R.id.imageNodeColorPicker))
        }
        task(detail, second) {
            brightness(it, 60)
            // Swiping the temperature picker to the right gives the 6500 K named in the doc
            // comment.
            swipeRight(it.findViewById(R.id.imageNodeCCTPicker))
        }
        // The tasks are listed in the order they were added.
        assertEquals(listOf("Kitchen", second), detail.findViewById<RecyclerView>(R.id.recyclerViewTasks).texts(R.id.deviceName))
        shadowOf(detail).clickMenuItem(R.id.mark_as_confirm)
        // Pausing and resuming makes the list reload, so it shows the routine just saved.
        list.pause().resume()
        AppFixture.idle(100)
    }

    private fun assertBulbsTookTheTasks() {
        assertEquals(1, onOff("T-Bulb-RGB"))
        // The Kitchen task at 40% red is expected to leave the RGB bulb at 0, 100, 20.
        assertEquals(listOf(0, 100, 20), hsl("T-Bulb-RGB"))
        assertEquals(1, onOff("T-Bulb-CT"))
        // The second task at 60% is expected to leave the CT bulb at 30 and 6500 K.
        assertEquals(listOf(30, 6500), ctl("T-Bulb-CT"))
    }

    @Test
    fun createdRoutineShowsInTheListAndTheHomeRow() {
        val home = home("routine-create@example.com")
        val list = routines(home.get())
        create(list, "Morning")
        assertTrue("Morning" in list(list.get()).texts(R.id.routineName))
        home.pause().resume()
        AppFixture.idle(100)
        assertTrue("Morning" in home.get().findViewById<RecyclerView>(R.id.routinesRecyclerView).texts(R.id.routineName))
    }

    @Test
    fun routineRunFromTheHomeRowOrTheListSetsTheBulbs() {
        val home = home("routine-run@example.com", bulbs = true)
        val list = routines(home.get())
        // The second task targets the CT bulb itself rather than the Hall room.
        create(list, "Evening", "T-Bulb-CT")
        home.pause().resume()
        AppFixture.idle(100)
        // The Home screen's routine row runs the routine when tapped.
        home.get().findViewById<RecyclerView>(R.id.routinesRecyclerView).row(R.id.routineName, "Evening").performClick()
        AppFixture.idle(1000)
        assertBulbsTookTheTasks()

        val engine = MeshEngineManager.shared.mEngine
        // Both targets are switched off directly on the engine, so the second run has something to
        // change.
        for (name in listOf("Kitchen", "T-Bulb-CT")) ask<Int> { r -> engine.setOnOff(name, false) { _, _, _, v -> r(v) } }
        // Switching the Kitchen group off must also reach the RGB bulb in it.
        assertEquals(0, onOff("T-Bulb-RGB"))
        // The list row has its own run button, separate from tapping the row.
        list(list.get()).row(R.id.routineName, "Evening").findViewById<View>(R.id.buttonRunRoutine).performClick()
        AppFixture.idle(1000)
        assertBulbsTookTheTasks()
    }

    @Test
    fun routineEditedThenDeleted() {
        val home = home("routine-edit@example.com")
        val list = routines(home.get())
        create(list, "Late")
        list(list.get()).row(R.id.routineName, "Late").performClick()
        var detail = opened(RoutineDetailActivity::class.java).get()
        // A routine without a name is not saved.
        detail.findViewById<EditText>(R.id.editRoutineName).setText(" ")
        shadowOf(detail).clickMenuItem(R.id.mark_as_confirm)
        // A blank name keeps the detail screen open, so nothing was saved.
        assertFalse(detail.isFinishing)
        detail.findViewById<EditText>(R.id.editRoutineName).setText("Night")
        detail.findViewById<RecyclerView>(R.id.recyclerViewTasks).row(R.id.deviceName, "Hall").performClick()
        // Hall's task is edited to off; its settings from creation are otherwise left as they
        // were.
        forResult(detail, RoutineTaskDetailActivity::class.java) { edit(it) { s -> s.findViewById<View>(R.id.rrDetailsTurnOFF).performClick() } }
        shadowOf(detail).clickMenuItem(R.id.mark_as_confirm)
        list.pause().resume()
        AppFixture.idle(100)
        // Routines from the other tests may still be stored, so Morning and Evening are removed
        // before the comparison.
        assertEquals(listOf("Night"), list(list.get()).texts(R.id.routineName) - "Morning" - "Evening")
        list(list.get()).row(R.id.routineName, "Night").performClick()
        detail = opened(RoutineDetailActivity::class.java).get()
        val on = detail.getString(R.string.turn_on)
        val off = detail.getString(R.string.turn_off)
        // Reopening shows the saved edit: Kitchen still on, Hall now off.
        assertEquals(listOf(on, off), detail.findViewById<RecyclerView>(R.id.recyclerViewTasks).texts(R.id.deviceStatus))
        val menu = RoboMenu(detail).also { detail.onCreateOptionsMenu(it) }
        // The delete item is found by its title in a freshly built menu, not by a fixed id.
        val delete = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == detail.getString(R.string.label_delete_routine) }
        shadowOf(detail).clickMenuItem(delete.itemId)
        list.pause().resume()
        home.pause().resume()
        AppFixture.idle(100)
        assertFalse("Night" in list(list.get()).texts(R.id.routineName))
        val row = home.get().findViewById<RecyclerView>(R.id.routinesRecyclerView)
        // Home's routine row may be hidden once no routines remain, or it may still be shown
        // without Night.
        assertTrue(row.visibility == View.GONE || "Night" !in row.texts(R.id.routineName))
    }
}
