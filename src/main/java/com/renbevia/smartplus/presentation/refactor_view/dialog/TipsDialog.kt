package com.renbevia.smartplus.presentation.refactor_view.dialog

import android.view.ViewGroup

/**
 * A MessageDialog of a given width: mWidth, in pixels, is applied to the window when the dialog
 * starts; 0 keeps the window's own width.
 */
class TipsDialog(layoutId: Int) : MessageDialog(layoutId) {
    var mWidth = 0

    override fun onStart() {
        super.onStart()
        if (mWidth > 0) dialog?.window?.setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
