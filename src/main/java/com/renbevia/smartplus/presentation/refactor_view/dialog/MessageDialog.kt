/*
 * Builds a confirmation dialog whose title, button labels, button colors and click handlers are
 * stored in fields first and copied onto the layout's views in initView. msgDialog creates the
 * dialog, runs the caller's configuration block on it, then shows it. Cancel runs its handler and
 * then closes; confirm only runs its handler and leaves the dialog open. manageUIComponent shows a
 * progress bar and locks both buttons while work is in progress.
 */
package com.renbevia.smartplus.presentation.refactor_view.dialog

import androidx.fragment.app.FragmentManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.renbevia.smartplus.R
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show

open class MessageDialog(val layoutId: Int):BaseDialog(layoutId) {
    /**
     * A non-null color replaces the button's text color and also removes its background; null
     * keeps the layout's styling.
     */
    var mCancelTextColor:Int?=null
    var mSureTextColor:Int?=null
    /**
     * An empty string means the layout's own text is kept.
     */
    var mTitleText = ""
    var mCancelText = ""
    var mSureText = ""
    private var cancelClicks :(()->Unit)?=null
    private var sureClicks :(()->Unit)?=null

    override fun initView() {
        // Tapping outside does not close the dialog, so it closes only through the cancel button,
        // the close icon or an explicit dismiss.
        dialog?.setCanceledOnTouchOutside(false)

            if (mTitleText.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.txt_label).text = mTitleText
            }

            if (mSureText.isNotEmpty()) {
                requireView().findViewById<Button>(R.id.btn_yes).text = mSureText
            }
            mSureTextColor?.let {
                requireView().findViewById<Button>(R.id.btn_yes).setTextColor(it)
                requireView().findViewById<Button>(R.id.btn_yes).background = null
            }
            mCancelTextColor?.let {
                requireView().findViewById<Button>(R.id.btn_no).setTextColor(it)
                requireView().findViewById<Button>(R.id.btn_no).background = null
            }
            // The dialog stays open after confirm unless the handler dismisses it.
            requireView().findViewById<Button>(R.id.btn_yes).setOnClickListener {
                sureClicks?.invoke()
            }
        if (mCancelText.isNotEmpty()) {
            requireView().findViewById<Button>(R.id.btn_no).text = mCancelText
        }
            // With no handler set, this button only dismisses.
            requireView().findViewById<Button>(R.id.btn_no)?.setOnClickListener {
                cancelClicks?.invoke()
                dismiss()
            }
            requireView().findViewById<ImageView>(R.id.imgClose).setOnClickListener {
                dismiss()
            }
    }

    /**
     * A null text keeps the current text; a later call replaces the earlier handler.
     */
    fun cancelClick(text:String?=null, onClick:()->Unit){
        text?.let {
            mCancelText = text
        }
        cancelClicks = onClick
    }
    fun sureClick(text:String?=null, onClick:()->Unit){
        text?.let {
            mSureText = text
        }
        sureClicks = onClick
    }

    /**
     * requireView throws if the dialog's view does not exist yet or has been destroyed.
     */
    fun manageUIComponent(show: Boolean) {
        if (show) {
            requireView().findViewById<ProgressBar>(R.id.progressBarLogout).show()
            requireView().findViewById<Button>(R.id.btn_yes).isEnabled = false
            requireView().findViewById<Button>(R.id.btn_no).isEnabled = false
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBarLogout).gone()
            requireView().findViewById<Button>(R.id.btn_yes).isEnabled = true
            requireView().findViewById<Button>(R.id.btn_no).isEnabled = true
        }
    }
}

fun msgDialog(
    layoutId:Int = R.layout.dialog_logout,
    fragmentManager: FragmentManager,
    tag: String = "androidx.preference.PreferenceFragment.DIALOG",
    dsl:MessageDialog.()->Unit
): MessageDialog {
    // dsl runs before show, so texts, colors and handlers set inside it are already in the fields
    // when initView reads them.
    return MessageDialog(layoutId).apply{
        dsl()
        show(fragmentManager,tag)
    }
}
