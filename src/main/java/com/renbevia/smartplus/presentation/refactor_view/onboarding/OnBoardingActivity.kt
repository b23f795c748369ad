/*
 * Runs the first onboarding screen. It looks up the stored user, and if the caller did not set
 * ifNoClicked it sends a user with a non-empty access token straight to the welcome screen;
 * otherwise it lays out flavor-specific buttons whose clicks open the assistant, local-control
 * login, help pages or companion app. Each resume re-checks location permission and the device
 * location setting, either requesting the permission or opening the system location settings after
 * a two-second snackbar. The settings screen returns through onActivityResult, which closes the
 * activity if location is still off. Startup also asks for location permission through a tips
 * dialog, starts a remote config check that may show an update dialog, and writes device and
 * version details to the log file.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import com.renbevia.smartplus.BuildConfig
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.data.MeshConfig
import com.renbevia.smartplus.ext.getDp
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show
import com.renbevia.smartplus.meshmanagement.MeshConfigManager
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity
import com.renbevia.smartplus.presentation.refactor_view.dialog.TipsDialog
import com.renbevia.smartplus.presentation.refactor_view.onboarding.googlehome.GoogleHomeActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.presentation.refactor_view.welcome.WelcomeActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.room.AppDatabase
import com.renbevia.smartplus.room.UserEntity
import com.renbevia.smartplus.utils.AppTools
import com.renbevia.smartplus.utils.LogUtil
import com.renbevia.smartplus.utils.PermissionManager
import com.renbevia.smartplus.utils.Utility
import com.renbevia.smartplus.utils.logfile.FileWrite

import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the click listener for every onboarding button, so all clicks are routed through
 * onClick.
 */
class OnBoardingActivity : BaseActivity(R.layout.activity_onboarding),
    View.OnClickListener {

    /**
     * Read from the intent in initIntent; when true, initView skips the jump to the welcome screen
     * even for a stored user.
     */
    private var ifNoClicked = false

    @Inject
    lateinit var mPermissionManager: PermissionManager

    /**
     * Holds the user row whose userId equals the id saved in preferences, or null when none
     * matches.
     */
    var userBean: UserEntity? = null

    /**
     * Each entry carries a string resource id that setInitialisationStatus writes to the log.
     * CREATING_NETWORK and BLUETOOTH_CONNECTION_CREATED share one resource, so their log lines
     * read the same.
     */
    enum class Init(val status: Int) {
        INITIALIZING(R.string.label_initializing),
        BLUETOOTH_ENABLED(R.string.text_bluetooth_enabled),
        BLUETOOTH_DISABLED(R.string.text_bluetooth_disabled),
        LOCATION_PERMISSION(R.string.location_permission),
        CHECKING_GPS(R.string.text_checking_gps),
        GPS_ENABLE(R.string.gps_enabled),
        LOCATION_PERMISSION_GRANTED(R.string.location_permission_granted),
        CHECKING_INTERNET_CONNECTION(R.string.ini_msg_checking_internet),
        LOOKING_FOR_BLUETOOTH_CONNECTION(R.string.ini_msg_fetching_network),
        CHECKING_FOR_NETWORK(R.string.ini_msg_checking_network),
        NETWORK_NOT_PRESENT(R.string.ini_msg_network_not_present),
        NETWORK_PRESENT(R.string.ini_msg_network_present),
        NETWORK_CONNECTED(R.string.ini_msg_connected_to_network),
        NETWORK_DISCONNECTED(R.string.ini_msg_connected_fail),
        CREATING_NETWORK(R.string.ini_msg_creating_network),
        BLUETOOTH_CONNECTION_CREATED(R.string.ini_msg_creating_network)
    }

    private var mEmailId: String = ""

    /**
     * Passed to the permission manager's location request in enableLocation.
     */
    protected val requestCodePermissionLocation = 101

    override fun initIntent() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
            SmartPlusApplication.appContext
        )

        val userId = sharedPreferences.getString(
            "user_id",
            ""
        ) ?: ""

        val users = AppDatabase.instance.userDao.users
        // firstOrNull keeps the first match if several rows share the id, and yields null for an
        // empty table.
        userBean = users.firstOrNull { userId == it.userId }

        ifNoClicked = intent.getBooleanExtra("ifNoClicked", false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the location settings screen, so the
        // permission and location checks repeat each time the screen comes back.
        enableLocation()
    }

    internal fun setInitialisationStatus(initEnum: Init) {
        // Only writes the resource text to the log under a fixed tag; nothing on screen changes.
        LogUtil.e(getString(initEnum.status), "OnBoradInit")
    }

    internal fun isLocationEnabled(): Boolean {
        setInitialisationStatus(Init.CHECKING_GPS)

        // An unreadable setting falls back to off, which makes the method return false. Any mode
        // other than off, whatever its accuracy, counts as enabled.
        val locationMode: Int = Settings.Secure.getInt(
            this.contentResolver,
            Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_OFF
        )
        return locationMode != Settings.Secure.LOCATION_MODE_OFF
    }

    //###################################################################################//
    //                      ############################################                 //
    //                      ############################################                 //
    //                      ### Android GPS Location Methods BELOW ####                  //
    //                      ############################################                 //
    //                      ############################################                 //
    //###################################################################################//
    internal fun openLocationSettings() {
        val settingsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // The result comes back through onActivityResult under this request code, and that handler
        // decides whether the activity stays open.
        startActivityForResult(settingsIntent, REQUEST_CODE_ENABLE_LOCATION_SERVICES)
    }

    private fun enableLocation() {
        lifecycleScope.launch {
            // When isMarshmallowAndAbove returns false, this coroutine does nothing.
            if (mPermissionManager.isMarshmallowAndAbove()) {
                setInitialisationStatus(Init.LOCATION_PERMISSION)
                if (mPermissionManager.hasLocationPermission(this@OnBoardingActivity)) {

                    // With permission held but location off, the snackbar shows for two seconds
                    // and then settings open; launchWhenResumed suspends the wait while the
                    // activity is not resumed.
                    if (!isLocationEnabled()) {
                        lifecycleScope.launchWhenResumed {
                            Utility.snackBar(
                                getString(R.string.location_required_ble),
                                findViewById<RelativeLayout>(R.id.onboard_container)
                            ).also {
                                delay(2000)
                                openLocationSettings()
                            }
                        }
                    }
                } else {
                    // Without permission only the request is made; the location setting is checked
                    // on a later resume, when this method runs again.
                    mPermissionManager.requestLocationPermission(
                        this@OnBoardingActivity,
                        requestCodePermissionLocation
                    )
                }
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        if (userBean != null && !ifNoClicked) {
            if (userBean!!.email != null) {
                mEmailId = userBean!!.email!!
            }
            // A token that differs from the empty string stops BLE scanning, opens the welcome
            // screen with isFirstTimeLogin false and finishes this activity.
            if (userBean?.accessToken != "") {
                MeshEngineBLEManager.shared.stopBLEScan()
                val intent = Intent(this, WelcomeActivity::class.java)
                intent.putExtra("isFirstTimeLogin", false)
                startActivity(intent)
                finish()
            }
        }
        // Order matters: buttonSelections shows the Bluetooth section for "eu" flavors and
        // setUpForUS then hides it for "us" flavors, so a flavor containing both ends with it
        // hidden.
        initView()
        initListener()
        buttonSelections()
        setUpForUS()
        permissions()
        checkMeshConfig()

        // The escaped \$ puts a literal dollar sign at the start of the launch marker line.
        FileWrite.instance.save(
            "\$" + "--------------Application launched(OnBoardingActivity).---------------",
            FileWrite.Level.INFO
        )
        FileWrite.instance.save(
            "Model : " + Build.MODEL + "  Version : " + Build.VERSION.SDK_INT,
            FileWrite.Level.INFO
        )
        FileWrite.instance.save(
            "app Version : " + getVersionNameOfApplication(),
            FileWrite.Level.INFO
        )


    }

    private fun checkMeshConfig() {
        lifecycleScope.launch {
            // Runs in the activity's lifecycle scope, so the work is cancelled when the activity
            // is destroyed.
            checkMeshConfigBody(this@OnBoardingActivity)
        }
    }

    /**
     * isForce decides whether declining the dialog also closes the activity.
     */
    internal fun showNewAppSuggestion(isForce: Boolean, meshConfig: MeshConfig) {
        // Nothing is shown only when the upgrade type is 0 and the target version is at most
        // this build's version code (20110). For example, type 0 with target 20110 returns here,
        // type 0 with target 20111 shows the dialog, and any nonzero type always shows it.
        if (meshConfig.targetAppUpgradeType == 0 && BuildConfig.VERSION_CODE >= meshConfig.targetVersionAndroid) {
            return
        }

        val title = meshConfig.newAppMessageTitle
        val body = meshConfig.newAppMessageContent

        // The factory may return null, in which case the safe call shows nothing.
        MeshConfigManager.getNewApplicationDialog(
            isForce,
            title,
            body,
            {
                val intent = Intent(Intent.ACTION_VIEW)
                // Opens the configured update link with whatever app handles ACTION_VIEW for it.
                intent.data = Uri.parse(meshConfig.newAppPathAndroid)
                startActivity(intent)
            },
            {
                // Declining a forced update closes this screen; declining an optional one only
                // dismisses the dialog.
                if (isForce) {
                    finish()
                }
            }
        )?.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }
    
    private fun permissions() {
        if (!AppTools.checkPermissions(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            // The dialog width is the screen width in pixels minus the value 40.getDp() returns,
            // leaving a margin on the sides.
            val metrics = resources.displayMetrics

            val dialog = TipsDialog(R.layout.dialog_tips)
            dialog.mWidth = (metrics.widthPixels - 40.getDp())
            dialog.sureClick {
                AppTools.requestPermissions(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                dialog.dismiss()
            }
            // Not cancelable, so back or an outside tap cannot dismiss it; only the confirm button
            // closes it, after the request is made.
            dialog.isCancelable = false
            dialog.show(supportFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
        }
    }

    private fun setUpForUS() {
        // The flavor "euProd" contains "eu" but not "us", so the else branch runs and the Wi-Fi
        // product label and button are hidden.
        if (BuildConfig.FLAVOR.contains("us")) {
            val layoutBLESupports = findViewById<LinearLayout>(R.id.relative_bluetooth_supports)
            layoutBLESupports.gone()
        } else {
            val labelWifiProduct = findViewById<TextView>(R.id.labelWifiProduct)
            labelWifiProduct.gone()

            val buttonWifiProduct = findViewById<Button>(R.id.buttonWifiProduct)
            buttonWifiProduct.gone()
        }
    }

    /**
     * Chooses which onboarding layout becomes visible from the flavor name; it only shows views
     * and hides none.
     */
    private fun buttonSelections() {
        // Always true for the flavor "euProd", so the EU layout and the Bluetooth support section
        // are shown.
        if (BuildConfig.FLAVOR.contains("eu")) {
            val layoutBLESupports = findViewById<LinearLayout>(R.id.relative_bluetooth_supports)
            layoutBLESupports.show()
            val layout = findViewById<RelativeLayout>(R.id.relativeOnBoardingEU)
            layout.show()
        } else {
            val layout = findViewById<RelativeLayout>(R.id.relativeOnBoardingUS)
            layout.show()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request code 100 is handled. An empty result or any denied entry closes the
        // activity; for example, grants of [GRANTED, DENIED] finish it, while all granted does
        // nothing.
        when (requestCode) {
            100 -> {
                if (grantResults.isNotEmpty() && grantResults.firstOrNull { it != PackageManager.PERMISSION_GRANTED } == null) {
                } else {
                    finish()
                }
            }
        }
    }

    fun initView() {
        // The logo is shown only for flavors containing "eu"; others keep the layout's default
        // visibility.
        if (BuildConfig.FLAVOR.contains("eu")) {
            val img = findViewById<ImageView>(R.id.imgLogo)
            img.show()
        }
    }

    fun initListener() {
        // Each id must exist in activity_onboarding, because the lookup result is used without a
        // null check.
        findViewById<Button>(R.id.buttonAmazonAlexa).setOnClickListener(this)
        findViewById<Button>(R.id.buttonGoogleHome).setOnClickListener(this)
        findViewById<Button>(R.id.buttonLocalControl).setOnClickListener(this)
        findViewById<Button>(R.id.buttonAppleHomeKit).setOnClickListener(this)
        findViewById<Button>(R.id.buttonZigbeeProduct).setOnClickListener(this)
        findViewById<Button>(R.id.buttonGoogleHomeEU).setOnClickListener(this)
        findViewById<Button>(R.id.buttonLocalControlEU).setOnClickListener(this)
        findViewById<Button>(R.id.buttonAmazonAlexaEU).setOnClickListener(this)
        findViewById<Button>(R.id.buttonWifiProduct).setOnClickListener(this)
        findViewById<Button>(R.id.buttonToWifiApp).setOnClickListener(this)
        findViewById<View>(R.id.doNotHaveASmartSpeaker).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Both assistant buttons open the same screen; the amazon_alexa extra tells it which
            // assistant was picked.
            R.id.buttonGoogleHome, R.id.buttonGoogleHomeEU -> switchToGoogleHome(false)
            R.id.buttonAmazonAlexa, R.id.buttonAmazonAlexaEU -> switchToGoogleHome(true)
            R.id.buttonAppleHomeKit -> switchToAppleHomeKit()
            R.id.doNotHaveASmartSpeaker -> {
                val intent = Intent(this, MoreSpeakerActivity::class.java)
                startActivity(intent)
            }
            // Opens the login screen with the amazon_alexa extra set to false.
            R.id.buttonLocalControl, R.id.buttonLocalControlEU -> switchActivityToLogin(false)
            R.id.buttonZigbeeProduct -> loadUrl()
            R.id.buttonWifiProduct -> loadUrlForWifiProducts()
            R.id.buttonToWifiApp -> {
                var intent:Intent? = null
                // If the package is installed, its launch intent is used; otherwise the app's
                // store page opens through ACTION_VIEW.
                if (isAppInstalled(this,"com.renbevia.smart.wifi")) {
                    intent = packageManager?.getLaunchIntentForPackage("com.renbevia.smart.wifi")
                } else {
                    intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.renbevia.smart.wifi")
                    )
                }
                startActivity(intent)
            }
        }
    }

    private fun isAppInstalled(context: Activity, appPKG: String): Boolean {
        val pm: PackageManager = context.packageManager
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            pm.getPackageInfo(appPKG, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    private fun switchToGoogleHome(isAlexa: Boolean) {
        val intent = Intent(this, GoogleHomeActivity::class.java)
        intent.putExtra("amazon_alexa", isAlexa)

        startActivity(intent)
    }

    private fun loadUrl() {
        // The default page, kept for English, German and any language without a case below.
        var url = "https://www.renbevia.com/consumer/smart/faq/faq-for-smart-zigbee-products"

        if (BuildConfig.FLAVOR.contains("eu")) {
            // Only the language part of the locale is compared, so fr-CA and fr-FR both get the
            // French page.
            val language: String = Locale.getDefault().language

            when (language) {
                "en" -> {
                    //Do nothing, default EU URL set
                }
                "es" -> {
                    url =
                        "https://www.renbevia.es/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-zigbee"
                }
                "fr" -> {
                    url =
                        "https://www.renbevia.fr/particuliers/smart/faq/faq-pour-les-produits-smart-zigbee"
                }
                "it" -> {
                    url =
                        "https://www.renbevia.it/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-zigbee"
                }
                "ja" -> {
                    url =
                        "https://www.renbevia.com/consumer/smart/smart-faq-jp/faq-for-smart-zigbee-products-jp"
                }
                "de" -> {
                    //Do nothing, default EU URL set
                }
            }
        } else {
            // Every flavor without "eu" uses this one page, whatever the language.
            url =
                "https://consumer.ledvanceus.com/our-products/smart/getting-started/p001-microsite-content-page-35.jsp"
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun switchToAppleHomeKit() {
        val intent = Intent(this, AppleHomeKitActivity::class.java)
        startActivity(intent)
    }

    private fun switchActivityToLogin(isAlexa: Boolean) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("amazon_alexa", isAlexa)

        // Request code 1 has no branch in onActivityResult here, so its result only reaches super.
        startActivityForResult(intent, 1)
    }

    /**
     * Returns the version name, and "" if the lookup fails.
     */
    private fun getVersionNameOfApplication(): String {
        var versionName = ""

        try {
            // Flags 0 fetch basic package info, which is enough to read versionName.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    private fun loadUrlForWifiProducts() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.screencast.com/t/hWbvXtkgL")))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the return from openLocationSettings is handled; other request codes do nothing
        // here.
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION_SERVICES) {
            if (isLocationEnabled()) {
                setInitialisationStatus(Init.GPS_ENABLE)
            } else {
                // If location is still off, the snackbar shows for two seconds and then the
                // activity finishes.
                lifecycleScope.launchWhenResumed {
                    Utility.snackBar(
                        getString(R.string.location_required_ble),
                        findViewById<RelativeLayout>(R.id.onboard_container)
                    ).also {
                        delay(2000)
                        finish()
                    }
                }

            }

        }
    }

    companion object {
        /**
         * Differs from the login request code 1, so onActivityResult can tell the settings result
         * apart.
         */
        private const val REQUEST_CODE_ENABLE_LOCATION_SERVICES = 250
    }
}
