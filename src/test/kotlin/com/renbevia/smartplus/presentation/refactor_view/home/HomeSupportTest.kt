package com.renbevia.smartplus.presentation.refactor_view.home

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.AppFixture.nextStarted
import com.renbevia.smartplus.AppFixture.until
import com.renbevia.smartplus.R
import com.renbevia.smartplus.utils.logfile.FileWrite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Home's drawer > Help > Support. In a class of its own: FileWrite keeps the files folder of the
 * process's first start, which the app's file provider serves only in that start.
 */
@RunWith(RobolectricTestRunner::class)
class HomeSupportTest {

    @Test
    fun supportSharesTheAppsLogThroughAChooser() {
        val home = AppFixture.home("help@example.com").get()
        // Android starts the manifest's providers with the process; Robolectric leaves them out.
        Robolectric.setupContentProvider(FileProvider::class.java)
        val log = File(FileWrite.instance.fileDirectory, "RenbeviaLog.txt")
        check(until { log.exists() && log.length() > 0 })
        val logged = log.readText()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.help, 0)
        var chooser: Intent? = null
        assertTrue(until { chooser = generateSequence { nextStarted() }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null })
        val stream = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // left open: closing a provider's stream needs java.io opened to Robolectric
        val zip = ZipInputStream(home.contentResolver.openInputStream(stream))
        assertEquals("RenbeviaLog.txt", zip.nextEntry!!.name)
        assertTrue(zip.readBytes().decodeToString().startsWith(logged))
    }
}
