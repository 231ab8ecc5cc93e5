/*
 * Edits the PayPal email used for cashouts. show passes the current email as a fragment argument,
 * which prefills the field with the cursor at the end. Focus is requested and the keyboard is
 * forced visible. Both the Continue button and the keyboard's Go action call submit. Submit hides
 * the keyboard, passes non-empty text to the host Listener and always dismisses. The hosting
 * context must implement Listener.
 */
package co.belvazo.outoftune.dialog

import android.app.FragmentManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import co.belvazo.outoftune.R

import io.fabric.sdk.android.services.common.CommonUtils

class CashoutEmailDialog : FTWDialog() {
    interface Listener {
        fun setCashoutEmail(email: String)
    }

    companion object {
        private const val FRAGMENT_TAG = "cashoutEmail"
        private const val EMAIL_ARG = "email"

        /**
         * The email travels in the arguments bundle rather than a field, so a recreated fragment
         * still has it.
         */
        fun show(fragmentManager: FragmentManager, email: String): CashoutEmailDialog {
            val ft = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)

            val dialog = CashoutEmailDialog()
            val args = Bundle()
            args.putString(EMAIL_ARG, email)
            dialog.arguments = args
            dialog.show(ft, FRAGMENT_TAG)

            return dialog
        }
    }

    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.dialog_cashout_email, container, false)

        view.findViewById<ImageView>(R.id.cashoutEmailClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        });

        view.findViewById<Button>(R.id.cashoutEmailContinue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                this@CashoutEmailDialog.submit()
            }
        });

        // Requires arguments, so the dialog must be created through show.
        view.findViewById<EditText>(R.id.cashoutEmailEmail).setText(arguments!!.getString(EMAIL_ARG))
        // Moves the cursor to the end of the prefilled text.
        view.findViewById<EditText>(R.id.cashoutEmailEmail).setSelection(view.findViewById<EditText>(R.id.cashoutEmailEmail).text.length)
        view.findViewById<EditText>(R.id.cashoutEmailEmail).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Go action submits. Returning false for other actions leaves them to
                // default handling.
                when (actionId) {
                    EditorInfo.IME_ACTION_GO -> {
                        this@CashoutEmailDialog.submit()
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }
        })
        view.findViewById<EditText>(R.id.cashoutEmailEmail).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // Runs once requestFocus below gives the field focus, which makes the keyboard
                    // appear when the dialog opens.
                    dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        })
        // Focus is requested after the focus listener is attached, so that listener sees this
        // first focus.
        view.findViewById<EditText>(R.id.cashoutEmailEmail).requestFocus()

        return view
    }

    /**
     * The text is only checked for being non-empty. Empty text, for example "", dismisses without
     * calling the listener, so the previous email stays in the cashout dialog.
     */
    private fun submit() {
        CommonUtils.hideKeyboard(activity, view!!.findViewById<EditText>(R.id.cashoutEmailEmail))

        if ((view!!.findViewById<EditText>(R.id.cashoutEmailEmail).text.toString().length > 0)) {
            val h = listener
            if (h != null) {
                h.setCashoutEmail(view!!.findViewById<EditText>(R.id.cashoutEmailEmail).text.toString())
            }
        }

        dismiss()
    }

    /**
     * Same contract as the cashout dialog: the host must implement this dialog's Listener, or
     * attaching throws.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is CashoutEmailDialog.Listener) {
            listener = context;
        } else {
            if (context == null) {
                throw NullPointerException()
            }
            throw RuntimeException(context.toString() + " must implement Listener");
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
}
