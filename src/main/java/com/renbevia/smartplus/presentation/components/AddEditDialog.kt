/*
 * Shows a non-cancelable dialog with a title and one text field for entering a name, filled from
 * the arguments that newInstance stores. The save button is enabled only while the text is
 * non-empty and differs from the starting name. Save trims the text, checks it in validateName,
 * and passes a valid name with this dialog to the delegate's onSaveClicked without dismissing.
 * Cancel notifies the delegate and dismisses. setTextMaxLength must be called before the view is
 * created to take effect.
 */
package com.renbevia.smartplus.presentation.components

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.renbevia.smartplus.R
import java.util.regex.Pattern

class AddEditDialog : DialogFragment() {
    private var mContext: Context? = null

    private lateinit var nameEditText: EditText
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var titleMessage: TextView

    /**
     * Zero or less means no length limit is added. It is read once, in onViewCreated.
     */
    private var textMaxLength = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.add_edit_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        nameEditText = view.findViewById(R.id.et_name)
        saveButton = view.findViewById(R.id.btn_save)
        cancelButton = view.findViewById(R.id.btn_cancel)

        titleMessage = view.findViewById(R.id.tv_title)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        nameEditText.requestFocus()
        // Focusing the field and using ALWAYS_VISIBLE opens the keyboard on it as soon as the
        // dialog shows.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        titleMessage.text = arguments?.getString("title")

        val currentName = arguments?.getString("name")

        if (currentName != null) {
            nameEditText.setText(currentName)
            // Puts the cursor after the last character, so typing appends to the existing name.
            nameEditText.setSelection(currentName.length)
        }

        // Back presses and outside taps do not close the dialog, so only the buttons end it.
        isCancelable = false

        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val s = editable.toString()
                // This compares the raw, untrimmed text: with a starting name "Home", typing
                // "Home" disables save while "Home " enables it.
                saveButton.isEnabled = s.isNotEmpty() && s != currentName
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        saveButton.setOnClickListener {
            // Strips leading and trailing control characters and spaces
            val name = nameEditText.text.toString().trim { it <= ' ' }
            // The trimmed text may be empty, for example "   " becomes "", and validateName
            // rejects it.
            validateName(name)
        }

        cancelButton.setOnClickListener {
            mDialogDelegate?.onCancelClicked()
            dismiss()
        }

        // For textMaxLength 20, this appends a LengthFilter(20).
        if (textMaxLength > 0) {
            setInputFilters()
        }
    }

    private fun setInputFilters() {
        val currentFilters = mutableListOf<InputFilter>()
        // Keeps any filters already on the field instead of replacing them.
        currentFilters.addAll(nameEditText.filters)
        currentFilters.add(InputFilter.LengthFilter(textMaxLength))
        nameEditText.filters = currentFilters.toTypedArray()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
        if (context is EditNameDialogDelegate) {
            // A host that implements the interface becomes the delegate, and a later
            // setDialogDelegate call replaces it.
            setDialogDelegate(context)
        }
    }

    fun setDialogDelegate(dialogDelegate: EditNameDialogDelegate) {
        mDialogDelegate = dialogDelegate
    }

    private fun validateName(name: String) {
        // The character class matches any one of the listed symbols, so "a-b" or "x#1" are
        // rejected while letters, digits and spaces pass.
        val pt = Pattern.compile("[~@:;?'\"&^\\-_#!*()<>%$]", Pattern.CASE_INSENSITIVE)
        val matcher = pt.matcher(name)
        val containsSymbols = matcher.find()
        if (name.isEmpty()) {
            Toast.makeText(mContext, mContext?.getString(R.string.error_group_not_empty), Toast.LENGTH_SHORT).show()
        } else if (containsSymbols) {
            Toast.makeText(mContext, mContext?.getString(R.string.label_no_brackets), Toast.LENGTH_SHORT).show()
        } else {
            // Dismissing after a save is left to the delegate, which receives this dialog.
            mDialogDelegate?.onSaveClicked(name, this)
        }
    }

    companion object {

        fun newInstance(title: String, currentName: String): AddEditDialog {
            val args = Bundle()
            args.putString("title", title)
            args.putString("name", currentName)
            val fragment = AddEditDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * If neither onAttach nor setDialogDelegate set a delegate, this stays null and the ?. calls
     * do nothing.
     */
    private var mDialogDelegate: EditNameDialogDelegate? = null

    fun setTextMaxLength(length: Int) {
        textMaxLength = length
    }

    interface EditNameDialogDelegate {
        fun onSaveClicked(name: String, dialog: DialogFragment)
        fun onCancelClicked()
    }
}
