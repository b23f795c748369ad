package com.renbevia.smartplus.presentation.refactor_view.home

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renbevia.smartplus.R
import com.renbevia.smartplus.meshmanagement.MeshEngine
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.meshmanagement.MeshState
import com.renbevia.smartplus.presentation.components.ConfirmationDialog
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.AnalyticsManager
import com.renbevia.smartplus.utils.logfile.FileWrite
import javax.inject.Inject

/**
 * Mesh repair, opened from the drawer: shows what the engine knows of the network's health and
 * mends it. When reconnecting has failed too often (the reconnect threshold), Reconnect clears
 * that flag and connects again. When the mesh reported itself crashed (its IV index used up), the
 * network has to be reset by hand: Reset, after a confirmation, deletes the network and creates
 * and opens it anew under the same names, and the bulbs are then added again.
 */
class MeshRepairActivity : BaseActivity(R.layout.activity_mesh_repair) {

    /** Injected as for every screen with analytics (see MeshRepairActivity_MembersInjector). */
    @Inject
    lateinit var mAnalyticsManager: AnalyticsManager

    private val mEngine get() = MeshEngineManager.shared.mEngine

    override fun initIntent() {}

    override fun initView(savedInstanceState: Bundle?) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The toolbar's connection indicator is not driven here, so it is hidden.
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.title_mesh_repair)
        findViewById<Button>(R.id.buttonReconnect).setOnClickListener { reconnect() }
        findViewById<Button>(R.id.buttonResetNetwork).setOnClickListener { confirmReset() }
        // The connection comes up after connectNetwork has answered: shown as the engine reports it.
        MeshEngineManager.shared.observeEnginesChanged(this, networkChangedHandler = { _, _ -> runOnUiThread { showState() } })
    }

    override fun onResume() {
        super.onResume()
        showState()
    }

    private fun showState() {
        val crashed = mEngine.mCurrentNetworkHealthy == MeshEngine.NetworkInfoHealthy.CRASHED
        findViewById<TextView>(R.id.textNetworkHealth).setText(
            if (crashed) R.string.label_network_crashed else R.string.label_network_healthy
        )
        findViewById<TextView>(R.id.textConnectionState).setText(
            when {
                mEngine.isNetworkConnected -> R.string.label_connected
                mEngine.isReconnectThreshold -> R.string.label_reconnect_threshold
                else -> R.string.label_not_connected
            }
        )
        findViewById<Button>(R.id.buttonResetNetwork).isEnabled = crashed
    }

    private fun reconnect() {
        FileWrite.instance.save("MeshRepair reconnect", FileWrite.Level.INFO)
        mEngine.isReconnectThreshold = false
        mEngine.connectNetwork { _, _ -> runOnUiThread { showState() } }
        showState()
    }

    private fun confirmReset() {
        ConfirmationDialog.newInstance(getString(R.string.title_mesh_repair), getString(R.string.msg_reset_network)).apply {
            setDialogDelegate(object : ConfirmationDialog.ConfirmationDialogDelegate {
                override fun onYesClicked() = resetNetwork()
                override fun onNoClicked() {}
            })
        }.show(supportFragmentManager, ConfirmationDialog::class.java.simpleName)
    }

    /** Deletes the network and creates and opens it again under the same names. */
    private fun resetNetwork() {
        FileWrite.instance.save("MeshRepair reset network", FileWrite.Level.INFO)
        val provisionName = mEngine.mProvisionName
        val networkName = mEngine.mNetworkName
        mEngine.deleteNetwork(provisionName, networkName)
        mEngine.createNetwork(provisionName, networkName)
        mEngine.openNetwork(provisionName, networkName) { _, status ->
            // Every room hangs under the master group, made once the new network is open.
            if (status == MeshState.ENGINE_SUCCESS.value) mEngine.createGroup("SYLVANIA_ALL_DEVICE_GROUP")
            runOnUiThread { showState() }
        }
        mEngine.mCurrentNetworkHealthy = MeshEngine.NetworkInfoHealthy.HEALTHY
        showState()
    }

    override fun onDestroy() {
        MeshEngineManager.shared.removeObserver(this)
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
