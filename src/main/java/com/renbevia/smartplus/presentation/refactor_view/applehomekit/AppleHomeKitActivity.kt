package com.renbevia.smartplus.presentation.refactor_view.applehomekit

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEAssistant
import com.renbevia.smartplus.meshmanagement.MeshEngineBLEManager
import com.renbevia.smartplus.presentation.components.NoNeedOtaTipView
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * The Apple HomeKit path of the onboarding: it scans for bulbs and counts the HomeKit bulbs in
 * range (they need no update for Apple Home) in the tip, which sends the user to the Apple Home
 * app to set them up.
 */
class AppleHomeKitActivity : BaseActivity(R.layout.activity_apple_home_kit) {

    private lateinit var mTipView: NoNeedOtaTipView

    override fun initIntent() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("AppleHomeKitActivity initView")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.label_apple_home_kit)
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE

        mTipView = findViewById(R.id.appleHomeKitTip)
        mTipView.setMode(NoNeedOtaTipView.Mode.Apple)
        MeshEngineBLEManager.shared.observeBLEManagerChanged(this, { status, device ->
            if (status == MeshEngineBLEAssistant.BleScanStatus.IN_SUCCESS &&
                (device.deviceType == MeshEngineBLEAssistant.BLEDeviceType.HOME_KIT_UNPROVISIONED ||
                        device.deviceType == MeshEngineBLEAssistant.BLEDeviceType.HOME_KIT_PROVISIONED)
            ) {
                runOnUiThread { mTipView.addDeviceUuid(device.macAddress) }
            }
        }, null)
        MeshEngineBLEManager.shared.startBLEScan()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        MeshEngineBLEManager.shared.stopBLEScan()
        MeshEngineBLEManager.shared.removeObserver(this)
        super.onDestroy()
    }
}
