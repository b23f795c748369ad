/*
 * Shows long toasts through one Toast kept in the companion, reusing it and only updating its text
 * when possible.
 */
package com.renbevia.smartplus.utils

import android.content.Context
import android.widget.Toast

class ToastUtil {

    companion object {
        /**
         * Null until the first call; set on every call after that.
         */
        private var mToast: Toast? = null
        fun showToast(ctx: Context, text: String) {
            val toast = mToast
            if (toast != null) {
                toast.setText(text)
                toast.duration = Toast.LENGTH_LONG
                val toastView = toast.view
                // A toast that is still on screen is replaced by a fresh one
                if (toastView != null && toastView.isShown) {
                    toast.cancel()
                    mToast =
                        Toast.makeText(ctx, text, Toast.LENGTH_LONG)
                }
            } else {
                mToast = Toast.makeText(ctx, text, Toast.LENGTH_LONG)
            }
            // A reused toast that was not visible is shown again with the new text; otherwise the
            // replacement is shown.
            mToast?.show()
        }
    }
}
