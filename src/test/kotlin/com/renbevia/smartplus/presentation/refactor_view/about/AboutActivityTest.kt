/*
 * Drives five drawer entries from a signed-in home screen and starts the page screen from each
 * intent the drawer produced. For each entry it checks the title text and the URL the WebView
 * loaded against that intent. When the URL points into the app's assets, it also opens the bundled
 * file, so a missing page fails the test.
 */
package com.renbevia.smartplus.presentation.refactor_view.about

import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.renbevia.smartplus.AppFixture
import com.renbevia.smartplus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /** Each drawer entry that opens the page screen: its title, and the page it loads (a bundled page exists). */
    @Test
    fun showsThePageAndTitleForEachKeyTheDrawerSends() {
        val home = AppFixture.home("about@example.com").get()
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        mapOf(
            R.id.navPrivacyPolicy to R.string.label_privacy_notice, R.id.navTermOfUse to R.string.terms_of_use_label,
            R.id.navAcknowledge to R.string.acknowledge, R.id.bestPractice to R.string.best_practice, R.id.navImprint to R.string.imprints
        ).forEach { (item, title) ->
            menu.performIdentifierAction(item, 0)
            // The `!!` fails the test when the tap started no activity.
            val intent = AppFixture.nextStarted()!!
            val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
            assertEquals(about.getString(title), about.findViewById<TextView>(R.id.textViewName).text)
            val url = shadowOf(about.findViewById<WebView>(R.id.webview)).lastLoadedUrl
            assertEquals(intent.getStringExtra("key_url"), url)
            // Opening throws for an absent asset path; the stream is closed at once because only
            // its existence matters.
            if (url.startsWith("file:///android_asset/")) about.assets.open(url.removePrefix("file:///android_asset/")).close()
        }
    }
}
