/*
 * Collects a referral code in a dialog with a transparent window background. The Continue button
 * and the keyboard's Go action both call submit, which passes the dialog and the current text to
 * the host Listener. Submitting does not close the dialog; the host calls success() to dismiss it.
 * show() removes any earlier dialog tagged "referrer" before adding a new one on the back stack.
 */
package co.belvazo.outoftune.dialog

import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import co.belvazo.outoftune.R

class ReferralDialog : FTWDialog() {

    private var listener: ReferralDialog.Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val window = dialog.getWindow()
        // A transparent background means only the inflated layout is drawn over the screen.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.dialog_referral, container, false)

        view.findViewById<ImageView>(R.id.referralClose).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(R.id.referralContinue).setOnClickListener {
            submit()
        }

        // Only Go is consumed and submits; other actions return false, so they keep their default
        // handling.
        view.findViewById<EditText>(R.id.referralCode).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submit()
                true
            } else {
                false
            }
        }
        view.findViewById<EditText>(R.id.referralCode).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus)
                // The keyboard mode is set only when the field gains focus; losing focus leaves
                // the mode unchanged.
                dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        // The code field is focused as soon as the view is built, which is the case the focus
        // listener above reacts to.
        view.findViewById<EditText>(R.id.referralCode).requestFocus()

        return view;
    }

    private fun submit() {
        // The text goes out unchanged with no check here, so an empty string can be sent.
        listener?.updateReferrerCode(this, view.findViewById<EditText>(R.id.referralCode).text.toString())
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A context that does not implement Listener makes attach throw, because submit has
        // nowhere else to send the code.
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement Listener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onStart() {
        super.onStart()
        fullScreenDialog()
    }

    /**
     * The host calls this once it accepts the code; until then the dialog stays open for another
     * try.
     */
    fun success() {
        dismiss()
    }

    companion object {
        private val FRAGMENT_TAG = "referrer"

        /**
         * Removing the old fragment and showing the new one in one transaction keeps at most one
         * dialog with this tag.
         */
        fun show(fragmentManager: FragmentManager): ReferralDialog {
            val transaction = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag(ReferralDialog.FRAGMENT_TAG)
            if (prev != null) {
                transaction.remove(prev)
            }
            transaction.addToBackStack(null)

            val fragment = ReferralDialog()
            fragment.show(transaction, ReferralDialog.FRAGMENT_TAG)
            return fragment
        }
    }

    interface Listener {
        fun updateReferrerCode(dialog: ReferralDialog, code: String)
    }
}
