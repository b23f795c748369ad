/*
 * Shows one of several information screens in a WebView, chosen by the "key" intent extra and
 * loaded from the "key_url" extra. initIntent fills link and mKey, and initView then calls
 * initLink, which reads both to set the title, show or hide the assistant image and setup button,
 * and load the page. The setup button opens an external help page chosen from the build flavor and
 * either mKey or the device language. The ICallBackFroGoogleHome callback opens the Alexa app, or
 * a store listing for it, depending on the flavor.
 */
package com.renbevia.smartplus.presentation.refactor_view.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.presentation.components.HTMLWebClientForApp
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.ICallBackFroGoogleHome
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.logfile.FileWrite
import java.util.Locale

class AboutActivity : BaseActivity(R.layout.activity_about), View.OnClickListener,
    ICallBackFroGoogleHome {

    /**
     * Selects the screen (0 to 6). If extras exist but lack "key", getInt gives 0 (privacy
     * notice); if there are no extras at all, initIntent falls back to 1 (terms of use).
     */
    private var mKey = 0
    /**
     * Stays empty when "key_url" is missing, and initLink then loads nothing.
     */
    var link = ""

    override fun initIntent() {
        link = intent.extras?.getString("key_url").orEmpty()
        mKey = intent.extras?.getInt("key") ?: 1
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("AboutActivity initView")

        setSupportActionBar(findViewById(R.id.toolbar))
        // setDisplayOptions with a single flag replaces all display options, so the home-as-up
        // flag must be added afterwards; the reverse order would clear it.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // The listener is attached before initLink runs, so it is in place even on screens where
        // the button is later hidden.
        findViewById<Button>(R.id.btIOTSetupInfo).setOnClickListener(this)

        val info = findViewById<RelativeLayout>(R.id.relative_proxy_indicator)
        info.visibility = View.GONE

        initLink()

    }

    private fun initLink() {
        // A blank link, or an mKey outside 0 to 6, leaves the title, image, button and WebView as
        // the layout defines them.
        if (link.isNotBlank()) {
            when (mKey) {

                0 -> {
                    findViewById<TextView>(R.id.textViewName).text =
                        getString(R.string.label_privacy_notice)
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).gone()
                    findViewById<Button>(R.id.btIOTSetupInfo).gone()
                    loadHTML(link)
                }

                1 -> {
                    findViewById<TextView>(R.id.textViewName).text =
                        getString(R.string.terms_of_use_label)
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).gone()
                    findViewById<Button>(R.id.btIOTSetupInfo).gone()
                    loadHTML(link)
                }

                2 -> {
                    findViewById<TextView>(R.id.textViewName).text =
                        getString(R.string.google_assistant_coming_soon)
                    // Keys 2 and 3 are the only screens that show the image and setup button; key
                    // 2 keeps the layout's default image.
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).show()
                    findViewById<Button>(R.id.btIOTSetupInfo).show()
                    loadHTML(link);
                }

                3 -> {
                    findViewById<TextView>(R.id.textViewName).text = getString(R.string.alexa)
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).setImageResource(
                        R.drawable.ic_alexa
                    )
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).show()
                    findViewById<Button>(R.id.btIOTSetupInfo).show()
                    // Flavors whose name contains "us" load the given link. All others show the
                    // bundled Alexa instructions instead, although a non-blank link is still
                    // needed to reach this point.
                    if (BuildConfig.FLAVOR.contains("us")) {
                        loadHTML(link)
                    } else {
                        loadHTMLforEU()
                    }
                }

                4 -> {
                    findViewById<TextView>(R.id.textViewName).text =
                        getString(R.string.acknowledge)
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).gone()
                    findViewById<Button>(R.id.btIOTSetupInfo).gone()
                    loadHTML(link)

                }

                5 -> {
                    findViewById<TextView>(R.id.textViewName).text =
                        getString(R.string.best_practice)
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).gone()
                    findViewById<Button>(R.id.btIOTSetupInfo).gone()
                    loadHTML(link)

                }

                6 -> {
                    findViewById<TextView>(R.id.textViewName).text = getString(R.string.imprints)
                    findViewById<ImageView>(R.id.ivGoogleAssistantAlexa).gone()
                    findViewById<Button>(R.id.btIOTSetupInfo).gone()
                    loadHTML(link)
                }
            }
        }
    }

    private fun loadHTMLforEU() {
        // Renders a string resource as HTML, with empty base and history URLs, rather than
        // fetching a page.
        findViewById<WebView>(R.id.webview).loadDataWithBaseURL(
            "",
            getString(R.string.label_alexa_instructions),
            "text/html",
            "UTF-8",
            ""
        )
        findViewById<WebView>(R.id.webview).apply {
            webViewClient = HTMLWebClientForApp(this@AboutActivity, "google_here")
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.renbevia.smartplus.eu.R.id.btIOTSetupInfo -> {
                var link = ""
                // On "us" flavors only keys 2 (Google Assistant) and 3 (Alexa) set a link, and any
                // other key leaves it empty. On every other flavor the page depends only on the
                // device language: de, fr, es or it get a localized FAQ, and any other language
                // gets the English one.
                if (BuildConfig.FLAVOR.contains("us")) {
                    when (mKey) {
                        2 -> {
                            link =
                                "https://www.smartplusforum.community/t/connecting-your-sylvania-smart-bluetooth-product-to-the-google-assistant/109"
                        }
                        3 -> {
                            link =
                                "https://www.smartplusforum.community/t/controlling-your-sylvania-smart-bluetooth-product-with-amazon-alexa/111"
                        }
                        else -> {}
                    }
                } else {
                    val language = Locale.getDefault().language
                    when (language) {
                        "de" -> {
                            link =
                                "https://www.renbevia.de/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte"
                        }
                        "fr" -> {
                            link =
                                "https://www.renbevia.fr/particuliers/smart/faq/faq-sur-les-produits-bluetooth-smart"
                        }
                        "es" -> {
                            link =
                                "https://www.renbevia.es/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-bluetooth"
                        }
                        "it" -> {
                            link =
                                "https://www.renbevia.it/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-bluetooth"
                        }
                        else -> {
                            link =
                                "https://www.renbevia.com/consumer/smart/faq/faq-for-smart-bluetooth-products"
                        }
                    }
                }
                // Hands the URL to whichever app handles ACTION_VIEW, so it opens outside this
                // activity.
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(link)
                startActivity(i)
            }
            else -> {}
        }
    }

    /**
     * Opens the ALEXA application, or its store page when it is not installed
     */
    private fun openAlexaApplication() {
        // Checks by the Alexa app's package id; the same id is used for the launch intent and both
        // store URLs below.
        val isAppInstalled = isAppInstalled(this, "com.amazon.dee.app")
        if (isAppInstalled) {
            val intent = packageManager?.getLaunchIntentForPackage("com.amazon.dee.app")
            startActivity(intent)
        } else {
            // Only "eu" flavors fall back to the store: first the market: scheme, and if no app
            // handles it, the web listing. Other flavors show a toast instead.
            if (BuildConfig.FLAVOR.contains("eu")) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.amazon.dee.app")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.amazon.dee.app")
                        )
                    )
                }
            } else {
                Toast.makeText(
                    this,
                    "There is no ALEXA Application in mobile",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Checks whether the given package is installed on the device
     */
    private fun isAppInstalled(activity: Context?, packageName: String): Boolean {
        val pm = activity?.packageManager
        // Starts as true, so a null context (no package manager) reports the package as installed;
        // only NameNotFoundException makes the result false.
        var isInstalled = true
        pm?.let {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                isInstalled = true
            } catch (e: PackageManager.NameNotFoundException) {
                isInstalled = false
            }
        }
        return isInstalled
    }

    /**
     * Up navigation behaves like the back button; the superclass result is still returned.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun loadHTML(link: String) {
        // Enables JavaScript for the loaded page. A plain WebViewClient keeps link clicks inside
        // this WebView instead of handing them to a browser.
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {}
        findViewById<WebView>(R.id.webview).loadUrl(link)
    }

    /**
     * The interface callback is served by opening Alexa, with the same installed, store and toast
     * fallbacks as openAlexaApplication.
     */
    override fun googleHomeOpen() {
        openAlexaApplication()
    }
}
