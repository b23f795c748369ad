package com.renbevia.smartplus.refactor_common

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renbevia.smartplus.R
import com.renbevia.smartplus.ble.BleWrapper
import com.renbevia.smartplus.ble.BleWrapperUiCallbacks
import com.renbevia.smartplus.utils.LogUtil
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject

/**
 * What every screen stands on: it injects itself through dagger-android, sets the layout it was
 * built with, then runs initIntent() and initView(). It injects its fragments, holds the shared
 * progress dialog, and hears Bluetooth turning on or off while it is in front.
 */
abstract class BaseActivity(@LayoutRes private val layoutId: Int) : AppCompatActivity(),
    HasAndroidInjector, BleWrapperUiCallbacks.InitializationCallback {

    @Inject
    lateinit var mBleWrapper: BleWrapper

    /** The injector of this screen's fragments (see androidInjector). */
    @Inject
    lateinit var fragmentDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    /** A dialog a screen keeps to build once and show again. */
    var mAlertDialog: AlertDialog? = null

    private var mProgressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, so restored fragments find their injector.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // BleWrapper reads its adapter only here, so isBluetoothEnabled is valid from initIntent on.
        mBleWrapper.setUiInitializationCallback(this)
        initIntent()
        initView(savedInstanceState)
    }

    /** Reads the extras of the starting intent; runs after setContentView. */
    abstract fun initIntent()

    /** Sets up the views; runs after initIntent. */
    abstract fun initView(savedInstanceState: Bundle?)

    /**
     * The one BleWrapper has one state receiver and one callback, so only the screen in front
     * holds them: it takes them here and gives the receiver back in onPause, before the next
     * screen's onResume.
     */
    override fun onResume() {
        super.onResume()
        mBleWrapper.setUiInitializationCallback(this)
        mBleWrapper.registerBleReceiver()
    }

    override fun onPause() {
        mBleWrapper.unregisterBleReceiver()
        super.onPause()
    }

    override fun onDestroy() {
        hideDialog()
        super.onDestroy()
    }

    override fun androidInjector(): AndroidInjector<Any> = fragmentDispatchingAndroidInjector

    /** Bluetooth is on again; screens that wait for it override this. */
    override fun onBleEnabled() {
        LogUtil.d("Bluetooth enabled", javaClass.simpleName)
    }

    override fun onBleDisabled() {
        LogUtil.d("Bluetooth disabled", javaClass.simpleName)
    }

    /** Shows the progress dialog, which the user cannot cancel, until hideDialog(). */
    fun showDialog() {
        val dialog = mProgressDialog ?: AlertDialog.Builder(this)
            .setView(ProgressBar(this))
            .setCancelable(false)
            .create()
            .also { mProgressDialog = it }
        if (!isFinishing && !dialog.isShowing) dialog.show()
    }

    fun hideDialog() {
        mProgressDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * True when a mesh command can go out now. Commands go over Bluetooth, so with Bluetooth off
     * this tells the user and returns false, and the caller drops the command.
     */
    fun showErrorMessage(): Boolean {
        if (mBleWrapper.isBluetoothEnabled) return true
        Toast.makeText(this, R.string.msg_turn_on_bluetooth, Toast.LENGTH_SHORT).show()
        return false
    }
}
