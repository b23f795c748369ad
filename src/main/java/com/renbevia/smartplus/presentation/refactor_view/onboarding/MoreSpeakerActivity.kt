package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.refactor_common.BaseActivity
import com.renbevia.smartplus.utils.logfile.FileWrite

/**
 * For a user without a smart speaker: it says which speakers voice control needs and leads to
 * the sign-in for control over Bluetooth with this app, as the onboarding's local-control button.
 */
class MoreSpeakerActivity : BaseActivity(R.layout.activity_more_speaker) {

    override fun initIntent() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        FileWrite.instance.save("MoreSpeakerActivity initView")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.label_no_smart_speaker)
        findViewById<View>(R.id.relative_proxy_indicator).visibility = View.GONE

        findViewById<Button>(R.id.buttonControlWithApp).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("amazon_alexa", false)
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
