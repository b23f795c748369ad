/*
 * Starts the app in Robolectric the way a launcher would, prints the texts it shows and saves a
 * picture of the screen. The local file server is started once for the class, before the test
 * itself runs. The test takes the launch intent from the manifest, builds its activity through to
 * resumed and visible, and walks the view tree printing each visible, non-empty TextView with
 * indentation by depth. It then draws the root view into a bitmap and writes it as PNG. Native
 * graphics mode is what makes the drawing produce real pixels.
 */
package com.renbevia.smartplus

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import localserver.LocalFileServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app as a launcher would (the manifest's Application, then its launcher
 * activity), prints the visible texts and writes target/screenshots/launch.png. The vendor's
 * mesh-config and firmware server's stand-in (stubs/localserver) is started first, as the app needs it.
 *   mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {

    companion object {
        /**
         * Runs once before the class's tests, so the server is already up when the test starts the
         * activity.
         */
        @BeforeClass @JvmStatic
        fun server() {
            LocalFileServer.start()
        }
    }

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The package manager gives the manifest's launcher activity for this package, or null
        // when there is none.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: error("no launcher activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are laid out before they are dumped.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        println("launched ${cls.name} in ${context.javaClass.name}")
        dump(activity.window.decorView, "")
        snapshot(activity.window.decorView.rootView, File("target/screenshots/launch.png"))
    }

    private fun dump(v: View, indent: String) {
        // A view that is not visible is skipped together with all its children.
        if (v.visibility != View.VISIBLE) return
        // Only TextViews with non-empty text print a line. Other views print nothing, but their
        // children are still walked, two spaces deeper.
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        if (text.isNotEmpty()) println("$indent${v.javaClass.simpleName}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    private fun snapshot(view: View, file: File) {
        // The bitmap takes the view's laid-out size in pixels, so the view must have been measured
        // and laid out already.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates target/screenshots relative to the working directory if it is missing.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath} (${view.width}x${view.height})")
    }
}
