/*
 * Asks the user for a new name in a dialog prefilled with the current name passed to show. The
 * host must implement Listener, which onAttach stores, onDetach clears and submit calls with the
 * edited text. Submitting happens from the continue button or the keyboard's Go action, while the
 * close icon dismisses without reporting anything.
 */
package co.belvazo.outoftune.dialog

import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.NameFilter

import io.fabric.sdk.android.services.common.CommonUtils

class NameDialog : FTWDialog() {

    /**
     * Implemented by the host context; updateName receives the edited name only when it is
     * non-empty.
     */
    interface Listener {
        fun updateName(dialog: NameDialog, name: String)
    }

    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val v = inflater.inflate(R.layout.dialog_name, container, false)

        v.findViewById<ImageView>(R.id.nameUpdateClose).setOnClickListener { dismiss() }
        v.findViewById<Button>(R.id.nameUpdateContinue).setOnClickListener { submit() }

        // The name from the arguments is prefilled and the cursor placed after its last character.
        v.findViewById<EditText>(R.id.nameUpdateName).setText(arguments.getString(NAME_ARG))
        v.findViewById<EditText>(R.id.nameUpdateName).setSelection(v.findViewById<EditText>(R.id.nameUpdateName).text.length)
        // Returning true consumes IME_ACTION_GO; other actions return false and get default
        // handling.
        v.findViewById<EditText>(R.id.nameUpdateName).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submit()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        v.findViewById<EditText>(R.id.nameUpdateName).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // While the field has focus the soft keyboard is kept visible; the requestFocus at
                // the end of this method brings that about when the dialog opens.
                getDialog().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        // Input is capped at 13 characters and also passed through NameFilter; since the filters
        // are set after setText, they govern typing, not the prefilled name.
        v.findViewById<EditText>(R.id.nameUpdateName).filters = arrayOf(InputFilter.LengthFilter(13), NameFilter())
        v.findViewById<EditText>(R.id.nameUpdateName).requestFocus()

        return v
    }

    /**
     * Hides the keyboard, reports the text only when it has at least one character (spaces count),
     * and dismisses in every case, so an emptied field closes without an update.
     */
    private fun submit() {
        CommonUtils.hideKeyboard(activity, view.findViewById<EditText>(R.id.nameUpdateName))
        if (view.findViewById<EditText>(R.id.nameUpdateName).text.toString().length > 0) {
            listener?.updateName(this, view.findViewById<EditText>(R.id.nameUpdateName).text.toString())
        }
        dismiss()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement Listener fails here with a RuntimeException; a null
        // context throws from the !! instead.
        if (context is Listener) {
            this.listener = context
        } else {
            throw RuntimeException("${context!!} must implement Listener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a detached dialog's submit finds no listener and skips the update.
        this.listener = null
    }

    override fun onStart() {
        super.onStart()
        fullScreenDialog()
    }

    companion object {

        private const val FRAGMENT_TAG = "updateName"
        private const val NAME_ARG = "name"

        /**
         * Replaces any dialog already shown under FRAGMENT_TAG and adds the transaction to the
         * back stack; the name travels in the arguments so onCreateView can read it.
         */
        fun show(fragmentManager: FragmentManager, name: String): NameDialog {
            val ft = fragmentManager.beginTransaction()
            fragmentManager.findFragmentByTag(FRAGMENT_TAG)?.let { ft.remove(it) }
            ft.addToBackStack(null)

            val dialog = NameDialog()
            val b = Bundle()
            b.putString(NAME_ARG, name)
            dialog.arguments = b
            dialog.show(ft, FRAGMENT_TAG)

            return dialog
        }
    }
}
