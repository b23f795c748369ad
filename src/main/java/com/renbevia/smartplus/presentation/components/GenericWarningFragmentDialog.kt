/*
 * Shows a warning dialog that can't be cancelled. Its title, message and up to three button labels
 * travel in the fragment arguments built by newInstance. onViewCreated reads those arguments back,
 * fills the texts and wires only the buttons whose label is non-empty. Each tap is forwarded to
 * the delegate set through setDialogDelegate. Nothing here dismisses the dialog, so closing it is
 * left to the code handling those callbacks.
 */
package com.renbevia.smartplus.presentation.components

import android.app.Dialog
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

class GenericWarningFragmentDialog : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * Callbacks receive the dialog itself, so one delegate can serve several dialogs and act on
     * the one that was tapped.
     */
    interface GenericWarningFragmentDialogDelegate {
        fun onPositiveButtonClicked(dialog: GenericWarningFragmentDialog)
        fun onNegativeButtonClicked(dialog: GenericWarningFragmentDialog)
        fun onNeutralButtonClicked(dialog: GenericWarningFragmentDialog)
    }

    private lateinit var titleText: TextView

    private lateinit var messageText: TextView

    private lateinit var positiveButton: Button

    private lateinit var negativeButton: Button

    private lateinit var neutralButton: Button

    private var mContext: Context? = null

    /**
     * Held only in this field, not in the arguments Bundle, so a fragment the system recreates has
     * no delegate until setDialogDelegate is called again; while null, taps do nothing.
     */
    private var mDialogDelegate: GenericWarningFragmentDialogDelegate? = null

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_NEUTRAL = "neutral"

        /**
         * A label left null means that button is never wired. Keeping every value in arguments
         * lets it survive fragment recreation.
         */
        fun newInstance(
            title: String,
            message: String,
            positive: String? = null,
            negative: String? = null,
            neutral: String? = null
        ): GenericWarningFragmentDialog {
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_MESSAGE, message)
            args.putString(ARG_POSITIVE, positive)
            args.putString(ARG_NEGATIVE, negative)
            args.putString(ARG_NEUTRAL, neutral)
            val fragment = GenericWarningFragmentDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_generic_warning, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleText = view.findViewById(R.id.tv_title)
        messageText = view.findViewById(R.id.tv_message)
        positiveButton = view.findViewById(R.id.btn_positive)
        negativeButton = view.findViewById(R.id.btn_negative)
        neutralButton = view.findViewById(R.id.btn_neutral)
        titleText.text = arguments?.getString(ARG_TITLE)
        messageText.text = arguments?.getString(ARG_MESSAGE)
        // Makes the window background transparent so only what the inflated layout draws is
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside touches cannot close the dialog.
        isCancelable = false
        // A null or empty label skips the button entirely: it gets no text and no listener, and
        // keeps the visibility the layout gives it. For example, newInstance(title, msg, positive
        // = "OK") wires only the positive button.
        if (!arguments?.getString(ARG_POSITIVE).isNullOrEmpty()) {
            positiveButton.visibility = View.VISIBLE
            positiveButton.text = arguments?.getString(ARG_POSITIVE)
            // The delegate is read at tap time, so one set after the dialog is shown still
            // receives the click.
            positiveButton.setOnClickListener {
                mDialogDelegate?.onPositiveButtonClicked(this)
            }
        }
        if (!arguments?.getString(ARG_NEGATIVE).isNullOrEmpty()) {
            negativeButton.visibility = View.VISIBLE
            negativeButton.text = arguments?.getString(ARG_NEGATIVE)
            negativeButton.setOnClickListener {
                mDialogDelegate?.onNegativeButtonClicked(this)
            }
        }
        if (!arguments?.getString(ARG_NEUTRAL).isNullOrEmpty()) {
            neutralButton.visibility = View.VISIBLE
            neutralButton.text = arguments?.getString(ARG_NEUTRAL)
            neutralButton.setOnClickListener {
                mDialogDelegate?.onNeutralButtonClicked(this)
            }
        }
    }


    fun setDialogDelegate(dialogDelegate: GenericWarningFragmentDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }


    /**
     * Maps DialogInterface button codes to the same delegate methods the view buttons use; any
     * other code is ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                mDialogDelegate?.onPositiveButtonClicked(this)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                mDialogDelegate?.onNegativeButtonClicked(this)
            }
            DialogInterface.BUTTON_NEUTRAL -> {
                mDialogDelegate?.onNeutralButtonClicked(this)
            }
        }
    }
}
