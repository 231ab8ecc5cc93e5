/*
 * Shows small game message popups, each built from a layout resource chosen by one of the
 * companion's show functions. Those functions pack the layout, height, optional extra cost and
 * optional prize into the fragment arguments. They replace any dialog already shown under the same
 * tag and return the new instance, so callers can attach close, use and invite callbacks. onCreate
 * copies the arguments into fields, onCreateView fills and wires whichever known views the layout
 * contains, and onStart sizes the window.
 */
package co.belvazo.outoftune.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.LottieAnimationViewEx
import co.belvazo.outoftune.util.dp

import mu.KotlinLogging

class MessageDialog : DialogFragment() {

    private var layout: Int? = null
    private var height: Int? = null
    private var extraCost: Int? = null
    private var prize: String? = null

    /**
     * Each handler receives the dialog itself, so the caller can dismiss it or act on it; until
     * replaced, all three only dismiss.
     */
    private var closeFunc: (MessageDialog) -> Unit = { dismiss() }
    private var useFunc: (MessageDialog) -> Unit = { dismiss() }
    private var inviteFunc: (MessageDialog) -> Unit = { dismiss() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
        dialog.window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for an absent key, so extraCost becomes 0 for dialogs shown
        // without one; height is always present because show always stores it.
        layout = arguments.getInt(LAYOUT_PARAM)
        height = arguments.getInt(HEIGHT_PARAM)
        extraCost = arguments.getInt(EXTRA_COST_PARAM)
        prize = arguments.getString(PRIZE_PARAM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The title bar is dropped and the window background made transparent, so only the
        // inflated layout is visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val v = inflater.inflate(layout!!, container, false)
        // The ?. calls let each layout leave out any of these views; a missing view is simply
        // skipped.
        v.findViewById<TextView>(R.id.extraLifePrice)?.text = extraCost.toString()

        prize?.let {
            // A leading dollar sign is dropped, so a prize of "$25" shows as "25"; other strings
            // show unchanged.
            if (it.startsWith("$")) {
                v.findViewById<TextView>(R.id.wonPrize)?.text = it.substring(1)
            } else {
                v.findViewById<TextView>(R.id.wonPrize)?.text = it
            }
        }

        v.findViewById<Button>(R.id.dialogButton)?.setOnClickListener { closeFunc(this@MessageDialog) }
        v.findViewById<RelativeLayout>(R.id.dialogButtonUse)?.setOnClickListener { useFunc(this@MessageDialog) }
        v.findViewById<Button>(R.id.dialogInvite)?.setOnClickListener { inviteFunc(this@MessageDialog) }
        // wonContinue always just dismisses and ignores the registered callbacks.
        v.findViewById<RelativeLayout>(R.id.wonContinue)?.setOnClickListener { dismiss() }
        // Whenever the layout has a dialogIcon, the host activity must be an FTWActivity, which
        // supplies the icon animation's image assets; any other host makes this cast throw.
        v.findViewById<LottieAnimationViewEx>(R.id.dialogIcon)?.setImageAssetDelegate(activity as FTWActivity)

        return v
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            // Width is fixed at 350.dp; height comes from the arguments, which is 290.dp unless
            // the caller passed another value, such as 310.dp for the not-enough dialog.
            dialog.window.setLayout(350.dp, height ?: 290.dp)
        }
    }

    /**
     * Handlers are looked up at click time, so registering one after show returns still takes
     * effect.
     */
    fun onClose(f: (MessageDialog) -> Unit) {
        closeFunc = f
    }

    fun onUse(f: (MessageDialog) -> Unit) {
        useFunc = f
    }

    fun onInvite(f: (MessageDialog) -> Unit) {
        inviteFunc = f
    }

    companion object {

        private val logger = KotlinLogging.logger("oot.${MessageDialog::class.java.simpleName}")

        private const val LAYOUT_PARAM = "layout"
        private const val HEIGHT_PARAM = "height"
        private const val EXTRA_COST_PARAM = "extra_cost"
        private const val PRIZE_PARAM = "prize"
        /**
         * Each dialog kind has its own tag, so showing a kind again replaces only the earlier
         * dialog of that kind.
         */
        private const val TAG_YOURE_OUT_NOT_TODAY = "youre_out_not_today"
        private const val TAG_TOO_LATE = "too_late_dialog"
        private const val TAG_YOURE_OUT_ENOUGH = "youre_out_enough"
        private const val TAG_YOURE_OUT_NOT_ENOUGH = "youre_out_not_enough"
        private const val TAG_YOUVE_WON = "youve_won"

        fun showTooLate(fragmentManager: FragmentManager): MessageDialog {
            return show(fragmentManager, TAG_TOO_LATE, R.layout.dialog_late)
        }

        fun showOutNoNotes(fragmentManager: FragmentManager, extraCost: Int): MessageDialog {
            return show(fragmentManager, TAG_YOURE_OUT_NOT_ENOUGH, R.layout.dialog_out_not_enough, 310.dp, extraCost = extraCost)
        }

        fun showOutEnoughNotes(fragmentManager: FragmentManager, extraCost: Int): MessageDialog {
            // This is the only kind that hides itself, 5000 ms after showing.
            return show(fragmentManager, TAG_YOURE_OUT_ENOUGH, R.layout.dialog_out_enough, extraCost = extraCost, autoHide = 5000)
        }

        fun showOutNotToday(fragmentManager: FragmentManager): MessageDialog {
            return show(fragmentManager, TAG_YOURE_OUT_NOT_TODAY, R.layout.dialog_out_not_today)
        }

        fun showYouWon(fragmentManager: FragmentManager, amount: String): MessageDialog {
            return show(fragmentManager, TAG_YOUVE_WON, R.layout.dialog_you_won, prize = amount)
        }

        /**
         * Builds, shows and returns a dialog; if the fragment manager throws
         * IllegalStateException, the error is logged and the returned dialog was never shown.
         */
        private fun show(fragmentManager: FragmentManager,
                         tag: String,
                         layout: Int,
                         height: Int = 290.dp,
                         extraCost: Int? = null,
                         prize: String? = null,
                         autoHide: Long? = null): MessageDialog {

            val dialog = MessageDialog()
            try {
                val ft = fragmentManager.beginTransaction()
                // Removing the old fragment in the same transaction replaces any earlier dialog
                // with this tag, and addToBackStack lets the back key pop it.
                fragmentManager.findFragmentByTag(tag)?.let { ft.remove(it) }
                ft.addToBackStack(null)

                val b = Bundle()
                b.putInt(LAYOUT_PARAM, layout)
                b.putInt(HEIGHT_PARAM, height)
                extraCost?.let { b.putInt(EXTRA_COST_PARAM, it) }
                prize?.let { b.putString(PRIZE_PARAM, it) }

                // show commits the transaction to run later, so the arguments attached on the next
                // line are in place when onCreate reads them.
                dialog.show(ft, tag)
                dialog.arguments = b

                autoHide?.let {
                    // The Handler is bound to the calling thread's looper; a delayed dismiss that
                    // throws IllegalStateException is ignored.
                    Handler().postDelayed({
                        try {
                            dialog.dismiss()
                        } catch (e: IllegalStateException) {
                            // NOP
                        }
                    }, it)
                }

            } catch (e: IllegalStateException) {
                logger.error("Error: $e")
            }

            return dialog
        }
    }

}
