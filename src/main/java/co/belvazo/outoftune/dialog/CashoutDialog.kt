/*
 * Shows the current profile's balance and PayPal email and lets the user cash out the whole
 * balance to that email. The hosting context must implement Listener. A cashout tap sets loading,
 * blocks closing and disables the button, then hands email and balance to the host, which must
 * call cashoutCallback to unlock the dialog. While resumed, the dialog gets CurrentProfile updates
 * that refresh balance and email. Tapping the email opens CashoutEmailDialog, and a new address is
 * written back through setCashoutEmail.
 */
package co.belvazo.outoftune.dialog

import android.app.FragmentManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.MoneyUtil
import co.belvazo.outoftune.util.dp

class CashoutDialog : FTWDialog(), CurrentProfile.Listener {
    interface Listener {
        fun cashout(email: String, amount: Int);
    }

    companion object {
        private const val FRAGMENT_TAG = "cashout"

        /**
         * Any dialog already under this tag is removed in the same transaction, so at most one
         * cashout dialog is shown. The back stack entry lets Back pop it.
         */
        fun show(fragmentManager: FragmentManager): CashoutDialog {
            val ft = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)

            val dialog = CashoutDialog()
            dialog.show(ft, FRAGMENT_TAG)

            return dialog
        }
    }

    private var listener: Listener? = null
    /**
     * True from a cashout tap until cashoutCallback; while true the close icon does nothing and
     * the dialog is not cancelable.
     */
    private var loading: Boolean = false
    /**
     * The whole balance is sent with each cashout. Zero keeps the button disabled whenever the
     * email text changes.
     */
    private var balance: Int = 0

    /**
     * Uses the CurrentProfile.Listener implementation explicitly, since the class also inherits
     * from FTWDialog.
     */
    override fun onUserImage(userImage: Bitmap, loading: Boolean) {
        super<CurrentProfile.Listener>.onUserImage(userImage, loading)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.dialog_cashout, container, false)

        view.findViewById<ImageView>(R.id.cashoutClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (!loading) {
                    dismiss()
                }
            }
        });

        view.findViewById<TextView>(R.id.cashoutEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val cashoutButton = view.findViewById<Button>(R.id.cashoutCashout)
                // Needs a non-blank email and a positive balance; for example "  " with balance
                // 500 stays disabled.
                cashoutButton.isEnabled = editable != null && !editable.isBlank() && balance > 0
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
        // Starts disabled. The watcher is already attached, so filling in the stored email below
        // (after balance is set) re-runs the check.
        view.findViewById<Button>(R.id.cashoutCashout).isEnabled = false

        view.findViewById<Button>(R.id.cashoutCashout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                loading = true
                isCancelable = !loading
                v.isEnabled = !loading

                val h = listener
                if (h != null) {
                    // The email is read at tap time, so text replaced through setCashoutEmail is
                    // what gets sent.
                    val email = this@CashoutDialog.view!!.findViewById<TextView>(R.id.cashoutEmail)
                    h.cashout(email.text.toString(), balance)
                }
            }
        })

        val profile = CurrentProfile.profile
        if (profile != null) {
            balance = profile.balance

            view.findViewById<TextView>(R.id.cashoutSum).text = MoneyUtil.format(profile.balance)
            val email = profile.paypalEmail
            if (email != null) {
                view.findViewById<TextView>(R.id.cashoutEmail).text = email
            }
        }
        view.findViewById<TextView>(R.id.cashoutEmail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the email editor prefilled with the text currently shown.
                CashoutEmailDialog.show(fragmentManager!!, view.findViewById<TextView>(R.id.cashoutEmail).text.toString())
            }

        })

        return view
    }

    fun setCashoutEmail(email: String) {
        view!!.findViewById<TextView>(R.id.cashoutEmail).text = email
    }

    /**
     * The host calls this when a cashout request ends. The button is re-enabled without re-running
     * the email and balance check.
     */
    fun cashoutCallback() {
        loading = false
        isCancelable = !loading

        view!!.findViewById<Button>(R.id.cashoutCashout).isEnabled = !loading
    }

    /**
     * Attaching to a context that is not a Listener throws; a null context throws
     * NullPointerException.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is CashoutDialog.Listener) {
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
        // The window gets a fixed size each time the dialog starts.
        val width = 350.dp
        val height = 290.dp
        dialog!!.window!!.setLayout(width, height)
    }

    override fun onResume() {
        super.onResume()
        // Profile updates are received only between onResume and onPause.
        CurrentProfile.addListener(this, true)
    }

    override fun onPause() {
        super.onPause()
        CurrentProfile.removeListener(this)
    }

    /**
     * The same refresh as in onCreateView. The button state is re-checked only when an email is
     * set, because only setText triggers the watcher.
     */
    override fun onProfile(profile: UserProfile) {
        balance = profile.balance

        view!!.findViewById<TextView>(R.id.cashoutSum).text = MoneyUtil.format(profile.balance)
        val email = profile.paypalEmail
        if (email != null) {
            view!!.findViewById<TextView>(R.id.cashoutEmail).text = email
        }
    }
}
