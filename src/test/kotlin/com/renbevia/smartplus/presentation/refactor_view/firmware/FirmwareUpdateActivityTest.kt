/*
 * Starts the local file server, provisions two bulbs into a Kitchen room of a signed-in home and
 * opens firmware update from the drawer. It checks each bulb's version text: the first is offered
 * an update and the second is shown as current. It then taps update on the first row and samples
 * that row's text until it shows the new version, requiring an Updating text on the way.
 */
package com.renbevia.smartplus.presentation.refactor_view.firmware

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.opened
import com.renbevia.smartplus.presentation.refactor_view.provisionInto
import com.renbevia.smartplus.presentation.refactor_view.row
import com.renbevia.smartplus.presentation.refactor_view.texts
import localserver.LocalFileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Firmware update from the drawer, with the firmware list and images of the local server. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateActivityTest {

    @Test
    fun listsTheBulbsWithTheirFirmwareAndUpdatesOne() {
        LocalFileServer.start()
        val home = AppFixture.home("firmware@example.com")
        provisionInto(home.get(), "Kitchen", "T-Bulb-RGB", "T-Bulb-CT")
        home.get().findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.navFirmwareUpdate, 0)
        val screen = opened(FirmwareUpdateActivity::class.java).get()
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerViewFirmware)
        // Formatted texts in row order: the first shows its current and available versions, the
        // second its current version only.
        val shown = listOf(
            screen.getString(R.string.label_firmware_available, "35.1.2", "35.02.00"),
            screen.getString(R.string.label_firmware_version, "35.1.2")
        )
        // The result is not asserted here; the assertions below check the rows once the wait ends.
        AppFixture.until { rows.texts(R.id.textFirmwareVersion) == shown }
        assertEquals(listOf("T-Bulb-RGB", "T-Bulb-CT"), rows.texts(R.id.textDeviceName))
        assertEquals(shown, rows.texts(R.id.textFirmwareVersion))

        rows.row(R.id.textDeviceName, "T-Bulb-RGB").findViewById<View>(R.id.buttonUpdateFirmware).performClick()
        // A set of the first row's texts, so repeated samples collapse.
        val progress = mutableSetOf<String>()
        val updated = screen.getString(R.string.label_firmware_version, "35.2.0")
        AppFixture.until(30_000) {
            progress += rows.texts(R.id.textFirmwareVersion)[0]
            rows.texts(R.id.textFirmwareVersion)[0] == updated
        }
        // On failure the message lists every sampled text.
        assertTrue(progress.toString(), progress.any { it.startsWith("Updating") })
        assertEquals(updated, rows.texts(R.id.textFirmwareVersion)[0])
    }
}
