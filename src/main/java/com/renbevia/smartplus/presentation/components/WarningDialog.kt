/*
 * Shows a modal warning with a title and message, and tells a delegate when OK is pressed before
 * closing itself. newInstance stores both strings in the fragment's argument Bundle, so they
 * survive fragment re-creation, and onViewCreated reads them back by the same keys. The delegate
 * comes from the host context in onAttach when it implements WarningDialogDelegate, or from
 * setDialogDelegate.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R

class WarningDialog : DialogFragment(), DialogInterface.OnClickListener{

    companion object {
        /**
         * The keys "title" and "message" must match the ones read in onViewCreated.
         */
        fun newInstance(title: String, message: String) : WarningDialog {
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            val dialog = WarningDialog()
            dialog.arguments = args
            return dialog
        }
    }

    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var okButton: Button

    private var mContext: Context? = null
    private var mDialogDelegate: WarningDialogDelegate? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.warning_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleText = view.findViewById(R.id.tv_title)
        messageText = view.findViewById(R.id.tv_message)
        okButton = view.findViewById(R.id.btn_ok)

        titleText.text = arguments?.getString("title")
        messageText.text = arguments?.getString("message")

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps do not close the dialog, so only the OK button dismisses
        // it.
        isCancelable = false

        okButton.setOnClickListener{
            // With no delegate set, the click just dismisses.
            mDialogDelegate?.onOkClicked()
            dismiss()
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // A host implementing the delegate replaces any delegate set before attach.
        if (context is WarningDialogDelegate) setDialogDelegate(context)
    }

    fun setDialogDelegate(dialogDelegate: WarningDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    /**
     * Handles positive-button events from a DialogInterface; the layout's OK button uses its own
     * listener above.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mDialogDelegate?.onOkClicked()
        }
    }

    interface WarningDialogDelegate {
        fun onOkClicked()
    }

}
