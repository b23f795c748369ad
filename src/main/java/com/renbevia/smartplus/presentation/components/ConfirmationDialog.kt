/*
 * Shows a yes/no confirmation dialog whose title, message, button labels and behaviour flags are
 * stored in the arguments by newInstance and read back in onViewCreated. Each button click reports
 * to the delegate and then dismisses the dialog unless dismissAfterClick was false. The no button
 * can be hidden. The delegate comes from a host context that implements
 * ConfirmationDialogDelegate, or from setDialogDelegate. onClick maps the standard positive and
 * negative dialog buttons to the same two callbacks.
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
import com.renbevia.smartplus.ext.gone
import com.renbevia.smartplus.ext.show

class ConfirmationDialog : DialogFragment(), DialogInterface.OnClickListener {
    private var mContext: Context? = null

    private lateinit var titleText: TextView
    private lateinit var messageText: TextView
    private lateinit var yesButton: Button
    private lateinit var noButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.confirmation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleText = view.findViewById(R.id.tv_title)
        messageText = view.findViewById(R.id.tv_message)
        yesButton = view.findViewById(com.renbevia.smartplus.eu.R.id.btn_yes)
        noButton = view.findViewById(com.renbevia.smartplus.eu.R.id.btn_no)

        titleText.text = arguments?.getString("title")
        messageText.text = arguments?.getString("message")
        // A label replaces the layout's text only when one was supplied.
        arguments?.getString("yesStr")?.let { yesButton.text = it }
        arguments?.getString("noStr")?.let { noButton.text = it }

        // The true default applies only if the key is absent, and newInstance always stores it.
        val containsNoOption = arguments?.getBoolean("containsNoOption", true)
        containsNoOption?.let {
            if (containsNoOption) {
                show(noButton)
            } else {
                gone(noButton)
            }
        }

        val canDismissFromOutside = arguments?.getBoolean("canDismissFromOutside", true)
        // Falls back to true when there are no arguments, so clicks then dismiss.
        val dismissAfterClick = arguments?.getBoolean("dismissAfterClick", true) ?: true

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(canDismissFromOutside ?: true)

        // A dialog that cannot be cancelled ignores outside taps, so only one that may be
        // dismissed from outside is cancelable.
        isCancelable = canDismissFromOutside == true

        yesButton.setOnClickListener {
            mDialogDelegate?.onYesClicked()
            // With dismissAfterClick false, the dialog stays open and the delegate decides when to
            // close it.
            if (dismissAfterClick) dismiss()
        }

        noButton.setOnClickListener {
            mDialogDelegate?.onNoClicked()
            if (dismissAfterClick) dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
        if (context is ConfirmationDialogDelegate) {
            setDialogDelegate(context)
        }
    }

    fun setDialogDelegate(dialogDelegate: ConfirmationDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    /**
     * Any other which value, such as BUTTON_NEUTRAL, is ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                mDialogDelegate?.onYesClicked()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                mDialogDelegate?.onNoClicked()
            }
        }
    }

    companion object {
        fun newInstance(title: String, message: String): ConfirmationDialog {
            // Both labels keep the layout text, and the defaults apply: not cancelable from
            // outside, the no button shown, and dismissal after each click.
            return newInstance(title, message, null, null)
        }

        fun newInstance(
            title: String, message: String, yesStr: String? = null, noStr: String? = null,
            canDismissFromOuside: Boolean = false,
            containsNoOption: Boolean = true,
            dismissAfterClick: Boolean = true
        ): ConfirmationDialog {
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)

            // A null label leaves its key absent, which onViewCreated treats as keeping the layout
            // text.
            yesStr?.let {
                args.putString("yesStr", yesStr)
            }

            noStr?.let {
                args.putString("noStr", noStr)
            }

            // Defaults to false, so a dialog is non-cancelable unless the caller passes true.
            args.putBoolean("canDismissFromOutside", canDismissFromOuside)
            args.putBoolean("containsNoOption", containsNoOption)
            args.putBoolean("dismissAfterClick", dismissAfterClick)

            val fragment = ConfirmationDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Stays null until onAttach or setDialogDelegate sets it, and until then a click only
     * dismisses.
     */
    private var mDialogDelegate: ConfirmationDialogDelegate? = null

    interface ConfirmationDialogDelegate {
        fun onNoClicked()

        fun onYesClicked()
    }
}
