/*
 * Provides the helpers that other screen tests import from this package, followed by the home
 * screen tests. freshProcess resets state Robolectric keeps between tests in one process.
 * provision and homeWith build a mesh of named bulbs as the app does, and ask, onOff and
 * cloudDevice read bulb and cloud state back. The view helpers find rows by text, slide seek bars
 * and follow started intents. Each test starts from freshProcess, builds a home, acts on its
 * rooms, drawer or indicators, and checks the engine, database, preferences or cloud.
 */
package com.renbevia.smartplus.presentation.refactor_view.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import co.yonomi.thincloud.tcsdk.ThincloudSDK
import co.yonomi.thincloud.tcsdk.thincloud.models.Device
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.idle
import com.renbevia.smartplus.AppFixture.nextStarted
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.R
import com.renbevia.smartplus.api.ThinCloudManager
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshProvisionState
import com.renbevia.smartplus.meshmanagement.TLMeshEngine
import com.evbenia.meshenginelib.core.MeshServiceHelper
import com.renbevia.smartplus.presentation.refactor_view.MeshTestActivity
import com.renbevia.smartplus.presentation.refactor_view.about.AboutActivity
import com.renbevia.smartplus.presentation.refactor_view.dialog.MessageDialog
import com.renbevia.smartplus.presentation.refactor_view.firmware.FirmwareUpdateActivity
import com.renbevia.smartplus.presentation.refactor_view.onboarding.OnBoardingActivity
import com.renbevia.smartplus.presentation.refactor_view.preset.RoutinesActivity
import com.renbevia.smartplus.presentation.refactor_view.profile.ProfileActivity
import com.renbevia.smartplus.presentation.refactor_view.room.RoomActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.utils.Constants
import com.renbevia.smartplus.utils.NetworkQueue
import com.renbevia.smartplus.utils.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.Response
import java.util.Locale
import java.util.UUID

/**
 * A getter, so every read sees the engine that freshProcess last installed.
 */
val engine get() = MeshEngineManager.shared.mEngine

/**
 * Robolectric starts the app anew for each test of a class in one process, where the database,
 * the mesh service and the engine front stay from the test before: start as a new install does,
 * with no rows, and the bulbs in range unprovisioned again.
 */
fun freshProcess() {
    AppDatabase.instance.clearAllTables()
    MeshServiceHelper.stop()
    MeshServiceHelper.start(AppFixture.app)
    // Names are read from the old engine before it is replaced, then set on the new instance so
    // they carry over.
    val names = engine.mNetworkName to engine.mProvisionName
    MeshEngineManager.shared.mEngine = TLMeshEngine.getInstance().apply { mNetworkName = names.first; mProvisionName = names.second }
    // Observers registered by the previous test's screens are dropped.
    MeshEngineManager.shared.engineObservers.clear()
    NetworkQueue.instance.mQueue.clear()
    // The processing flag is reset with the queue, so neither carries over into the next test.
    NetworkQueue.instance.isProcessing = false
}

/** The UUID of the unprovisioned bulb in range named [bulb], as the engine's scan finds it, or null. */
fun scan(bulb: String): UUID? {
    var uuid: UUID? = null
    // The callback records the UUID only for a matching name; a timeout leaves null.
    engine.startScanMeshDevice { _, _, name, id -> if (name == bulb) uuid = id }
    until { uuid != null }
    // Scanning stops whether or not the bulb was found.
    engine.stopScanMeshDevice(false)
    return uuid
}

/**
 * Puts the bulb in range named [bulb] into [room] (made first when new) as the app does: the
 * engine's scan finds its UUID, then the engine's force provisioning adds it to the room.
 */
fun provision(room: String, bulb: String) {
    // The group is made only when absent, so repeated calls for one room add to the same group.
    if (room !in engine.allGroups) engine.createGroup(room)
    val uuid = checkNotNull(scan(bulb)) { "$bulb not found" }
    var done = false
    // Only the finalize status ends the wait; earlier statuses are ignored.
    engine.forceProvisionDevice(room, uuid, bulb) { _, s -> if (s == MeshProvisionState.ENGINE_PROVISION_STATUS_FINALIZE.value) done = true }
    // check throws IllegalStateException with the message if the wait fails.
    check(until { done }) { "$bulb not provisioned" }
}

/**
 * Home of a new account whose mesh has [bulbs] (room to bulb), started again as the app starts
 * it: its first sync makes their cloud devices and it connects to the mesh.
 */
fun homeWith(email: String, vararg bulbs: Pair<String, String>): ActivityController<HomeActivity> {
    // The first home creates the account; the bulbs are provisioned while it runs, then it is
    // destroyed.
    val first = AppFixture.home(email)
    bulbs.forEach { (room, bulb) -> provision(room, bulb) }
    first.pause().stop().destroy()
    // A second home built from the same intent does the first sync, as on a restart.
    val home = Robolectric.buildActivity(HomeActivity::class.java, first.intent).setup()
    // Waits until the mesh is connected and every bulb name yields a non-empty device id.
    check(until { engine.isNetworkConnected && bulbs.all { Utility.getDeviceIDFromName(it.second).isNotEmpty() } }) { "mesh not ready" }
    return home
}

/** The values the mesh answers to a get through the engine. */
fun ask(get: ((List<Int>) -> Unit) -> Unit): List<Int> {
    var values: List<Int>? = null
    // The callback stores the answer; the wait fails through check if none comes.
    get { values = it }
    check(until { values != null })
    return values!!
}

/**
 * Takes the value from the fourth callback argument.
 */
fun onOff(name: String) = ask { cb -> engine.getOnOff(name) { _, _, _, v -> cb(listOf(v)) } }[0]

/** The bulb's brightness on the engine's 0..50 scale. */
fun brightness(name: String) = ask { cb -> engine.getBrightness(name) { _, _, _, v, _, _ -> cb(listOf(v)) } }[0]

/** The custom fields of the user's cloud device with this mesh name, or null. */
fun cloudDevice(meshName: String): JsonObject? {
    val answers = AppFixture.Answers()
    ThinCloudManager.getDevices(answers)
    // Fails with the recorded error when the list never arrives.
    check(until { "getDevices" in answers.success }) { "no device list: ${answers.error}" }
    @Suppress("UNCHECKED_CAST")
    return (answers.success["getDevices"] as Response<List<Device>>).body()!!.map { it.custom() }
        .firstOrNull { it["deviceMeshName"]?.asString == meshName }
}

/** The view under [root] showing [text], or null. */
fun View.withText(text: String): View? = when {
    // Matches exact text and, unlike the add-device test's shows, does not check visibility.
    this is TextView && this.text.toString() == text -> this
    // Depth first; the first match in child order wins.
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

fun Activity.shows(text: String) = window.decorView.withText(text) != null

/** The laid-out row of the list showing [text]. */
fun RecyclerView.row(text: String): View {
    // measure(0, 0) passes an unspecified spec; the fixed 1000 by 3000 layout gives the list
    // children to search. first throws when no row shows the text.
    measure(0, 0); layout(0, 0, 1000, 3000)
    return (0 until childCount).map { getChildAt(it) }.first { it.withText(text) != null }
}

/** Moves [bar] to [progress] as a finger does: touch, slide, let go. */
fun slide(bar: SeekBar, progress: Int) {
    // The listener comes from the shadow, so start, set and stop are called in a drag's order.
    val listener = shadowOf(bar).onSeekBarChangeListener
    listener.onStartTrackingTouch(bar)
    bar.progress = progress
    listener.onStopTrackingTouch(bar)
    // Lets work posted by the listener run.
    idle(300)
}

fun dialogView(activity: androidx.fragment.app.FragmentActivity, tag: String): View {
    // Waits for the fragment by tag; the cast fails if it is not a DialogFragment.
    check(until { activity.supportFragmentManager.findFragmentByTag(tag) != null }) { "no $tag" }
    return (activity.supportFragmentManager.findFragmentByTag(tag) as androidx.fragment.app.DialogFragment).requireView()
}

fun nextOf(cls: Class<*>): Intent =
    generateSequence { nextStarted() }.first { it.component?.className == cls.name }

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Before
    fun setUp() = freshProcess()

    @Test
    fun roomListShowsRoomsWithCountsOrTheEmptyCard() {
        val first = AppFixture.home("list@example.com").get()
        // A new account with no rooms shows the empty card.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.cvEmptyHomeScreen).visibility)
        provision("Kitchen", "T-Bulb-CT")
        provision("Kitchen", "T-Bulb-RGB")
        provision("Office", "CY-Bulb-W")
        // Rebuilding the home from the same intent loads the rooms provisioned since.
        val home = Robolectric.buildActivity(HomeActivity::class.java, first.intent).setup().get()
        idle(100)
        val rooms = home.findViewById<RecyclerView>(R.id.recyclerViewRooms)
        assertEquals(View.GONE, home.findViewById<View>(R.id.cvEmptyHomeScreen).visibility)
        // Counts use singular and plural texts: two bulbs show "2 devices", one shows "1 device".
        assertTrue(rooms.row("Kitchen").withText("2 devices") != null)
        assertTrue(rooms.row("Office").withText("1 device") != null)
        assertEquals("My rooms (2)", home.findViewById<TextView>(R.id.tvRoomCount).text.toString())
    }

    @Test
    fun turningARoomOffSwitchesItsBulbsAndLaterItsCloudDevices() {
        val home = homeWith("onoff@example.com", "Lounge" to "T-Bulb-RGB").get()
        home.findViewById<RecyclerView>(R.id.recyclerViewRooms).row("Lounge").findViewById<View>(R.id.buttonRoomOff).performClick()
        // The bulb goes off through the mesh while the cloud still reports power on.
        assertTrue(until { onOff("T-Bulb-RGB") == 0 })
        assertEquals(true, cloudDevice("T-Bulb-RGB")!!["power"].asBoolean)
        idle(2100)
        // Only after the idle of 2100 does the cloud report power off, so the cloud update follows
        // the mesh one.
        assertTrue(until { cloudDevice("T-Bulb-RGB")!!["power"].asBoolean == false })
        home.findViewById<RecyclerView>(R.id.recyclerViewRooms).row("Lounge").findViewById<View>(R.id.buttonRoomOn).performClick()
        assertTrue(until { onOff("T-Bulb-RGB") == 1 })
    }

    @Test
    fun switchingAnotherRoomWithinTwoSecondsKeepsEachRoomsLastStateInTheCloud() {
        val home = homeWith("onoff2@example.com", "Lounge" to "T-Bulb-RGB", "Den" to "T-Bulb-CT").get()
        val rooms = home.findViewById<RecyclerView>(R.id.recyclerViewRooms)
        fun tap(room: String, button: Int) = rooms.row(room).findViewById<View>(button).performClick()
        fun cloud() = listOf("T-Bulb-RGB", "T-Bulb-CT").map { cloudDevice(it)!!["power"].asBoolean }
        // Lounge off, then Den off and on, all within one idle window. The cloud ends with Lounge
        // off and Den on, so each room keeps its own last state.
        tap("Lounge", R.id.buttonRoomOff); tap("Den", R.id.buttonRoomOff); tap("Den", R.id.buttonRoomOn)
        idle(2100)
        assertEquals(listOf(false, true), cloud())
        // Reversed order: both rooms end on, and Lounge's change is not lost behind Den's taps.
        tap("Den", R.id.buttonRoomOff); tap("Lounge", R.id.buttonRoomOn); tap("Den", R.id.buttonRoomOn)
        idle(2100)
        assertEquals(listOf(true, true), cloud())
    }

    @Test
    fun tappingARoomOpensItOnItsControlsOrItsDeviceList() {
        val home = AppFixture.home("tap@example.com").get()
        provision("Hall", "CY-Bulb-W")
        home.onRefresh()
        // Waits until the adapter holds the room before laying out rows.
        val row = home.findViewById<RecyclerView>(R.id.recyclerViewRooms).also { until { it.adapter!!.itemCount == 1 } }.row("Hall")
        row.performClick()
        val room = nextOf(RoomActivity::class.java)
        assertEquals("Hall", room.getStringExtra(Constants.KEY_GROUP))
        assertEquals(1, room.getIntExtra(Constants.KEY_DEVICE_COUNT, -1))
        // The default of true means a missing extra fails the check.
        assertFalse(room.getBooleanExtra(Constants.KEY_DEVICE_CLICK, true))
        // Tapping the device count instead opens the room with the device-click flag set.
        row.findViewById<View>(R.id.textViewDeviceCount).performClick()
        assertTrue(nextOf(RoomActivity::class.java).getBooleanExtra(Constants.KEY_DEVICE_CLICK, false))
    }

    @Test
    fun addRoomOpensCreateRoom() {
        val home = AppFixture.home("add@example.com").get()
        home.findViewById<View>(R.id.buttonAddRoom).performClick()
        assertEquals(CreateRoomActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun pullToRefreshReloadsTheRoomsThroughTheQueue() {
        val home = AppFixture.home("pull@example.com").get()
        // The group is made on the engine directly, so only the refresh can bring it to the list.
        engine.createGroup("Study")
        home.onRefresh()
        assertTrue(until { home.findViewById<RecyclerView>(R.id.recyclerViewRooms).adapter!!.itemCount == 1 })
        assertEquals(View.GONE, home.findViewById<View>(R.id.cvEmptyHomeScreen).visibility)
        assertFalse(home.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing)
        // After the refresh, the queue is empty and the spinner has stopped.
        assertTrue(NetworkQueue.instance.mQueue.isEmpty())
    }

    @Test
    fun connectionIndicatorShowsConnectedOrReconnectsOnTap() {
        val controller = homeWith("link@example.com", "Hall" to "T-Bulb-CT")
        // Pause and resume let the indicator read the connection state.
        val home = controller.pause().resume().get()
        assertTrue(home.shows("Connected"))
        assertFalse(home.findViewById<View>(R.id.relative_proxy_indicator).isClickable)
        engine.disconnectNetwork()
        check(until { !engine.isNetworkConnected })
        // Resuming reconnects a dropped mesh.
        controller.pause().resume()
        assertTrue(until { engine.isNetworkConnected })
        engine.disconnectNetwork()
        check(until { !engine.isNetworkConnected })
        // While disconnected, tapping the indicator reconnects.
        home.findViewById<View>(R.id.relative_proxy_indicator).performClick()
        assertTrue(until { engine.isNetworkConnected })
    }

    @Test
    fun aFailedUploadShowsTheUploadIconWhichUploadsAgain() {
        val email = "upload@example.com"
        val home = AppFixture.home(email).get()
        val icon = home.findViewById<View>(R.id.upload_cloud_img)
        // Logging out of the SDK makes the queued upload fail, which shows the icon.
        ThincloudSDK.logout()
        NetworkQueue.instance.addCommandToQueue(NetworkQueue.PUT_USER_FILE)
        assertTrue(until { icon.visibility == View.VISIBLE })
        // Signs in again so the retry from the icon can succeed.
        AppFixture.signIn(email)
        icon.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until { icon.visibility == View.GONE })
    }

    @Test
    fun drawerHeaderShowsTheUsersNameEmailAndVersion() {
        val email = "hanna@example.com"
        val first = AppFixture.home(email).get()
        first.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.rlProfile).performClick()
        // Names are saved through the profile screen, then the rebuilt home shows them in the
        // header.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, nextOf(ProfileActivity::class.java)).setup().get()
        profile.findViewById<EditText>(R.id.editFirstName).setText("Hanna")
        profile.findViewById<EditText>(R.id.editLastName).setText("Berg")
        profile.findViewById<View>(R.id.buttonSaveProfile).performClick()
        check(until { AppDatabase.instance.userDao.getUsers().any { it.firstName == "Hanna" } })
        val home = Robolectric.buildActivity(HomeActivity::class.java, first.intent).setup().get()
        val header = home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("Hanna Berg", header.findViewById<TextView>(R.id.textViewDrawerName).text.toString())
        assertEquals(email, header.findViewById<TextView>(R.id.textViewDrawerEmail).text.toString())
        val version = home.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.version).actionView!!
        assertEquals("v2.1.10", version.findViewById<TextView>(R.id.versionText).text.toString())
    }

    @Test
    fun drawerItemsOpenTheirPagesAndScreens() {
        val home = AppFixture.home("drawer@example.com").get()
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        // Each entry's started intent is returned; `!!` fails if nothing started.
        fun open(item: Int): Intent { menu.performIdentifierAction(item, 0); return nextStarted()!! }
        fun about(item: Int) = open(item).also { assertEquals(AboutActivity::class.java.name, it.component!!.className) }
            .let { it.getIntExtra("key", -1) to it.getStringExtra("key_url") }
        assertEquals(1 to "https://www.vendor.example/consumer/smart/terms-of-use-of-app", about(R.id.navTermOfUse))
        assertEquals(0 to "https://www.vendor.example/consumer/smart/privacy-policy-for-app", about(R.id.navPrivacyPolicy))
        assertEquals(6 to "https://www.vendor.example/professional/company/about-us/legal-notice", about(R.id.navImprint))
        assertEquals(4 to "file:///android_asset/acknowledgements_eu_eng.html", about(R.id.navAcknowledge))
        assertEquals(5 to "https://www.vendor.example/consumer/smart/faq/faq-for-smart-bluetooth-products", about(R.id.bestPractice))
        // Under a French default locale, the terms and privacy entries give localized pages.
        Locale.setDefault(Locale.FRENCH)
        try {
            assertTrue(about(R.id.navTermOfUse).second!!.endsWith("/conditions-dutilisation-de-lapplication"))
            assertTrue(about(R.id.navPrivacyPolicy).second!!.endsWith("/politique-de-confidentialite-de-lapplication"))
        } finally {
            // Resets the locale to English, not to the earlier default, even when an assertion
            // fails.
            Locale.setDefault(Locale.ENGLISH)
        }
        assertEquals(FirmwareUpdateActivity::class.java.name, open(R.id.navFirmwareUpdate).component!!.className)
        assertEquals("listType", open(R.id.navPreset).also { assertEquals(RoutinesActivity::class.java.name, it.component!!.className) }.getStringExtra("pageType"))
        assertEquals(MeshRepairActivity::class.java.name, open(R.id.mesh_repair).component!!.className)
        // Tapping the room count opens MeshTestActivity.
        home.findViewById<View>(R.id.tvRoomCount).performClick()
        assertEquals(MeshTestActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToOnBoarding() {
        val home = homeWith("bye@example.com", "Hall" to "CY-Bulb-W").get()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.navBack, 0)
        // The logout confirmation is found by its dialog tag.
        dialogView(home, "androidx.preference.PreferenceFragment.DIALOG").findViewById<View>(R.id.btn_yes).performClick()
        val onBoarding = nextOf(OnBoardingActivity::class.java)
        assertTrue(onBoarding.getBooleanExtra("ifNoClicked", false))
        // The onboarding intent clears the task, and the home itself finishes.
        assertTrue(onBoarding.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.isFinishing)
        // The user id is stored as an empty string, not removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(home).getString("user_id", null))
        assertTrue(AppDatabase.instance.userDao.getUsers().all { it.accessToken.isNullOrEmpty() })
        assertEquals(null, ThincloudSDK.accessToken())
        assertFalse(engine.isNetworkConnected)
        // The session is cleared: no access tokens, no SDK token, mesh disconnected and no device
        // rows.
        assertTrue(AppDatabase.instance.deviceDao.getDevices().isEmpty())
    }
}
