/*
 * Shows a full-window error message whose two text lines come from the errors table, chosen by an
 * error code passed to the companion show. FTWDialog supplies the window flags and show handling.
 * This class adds the layout, the text, and a try-again button that calls the host's
 * Listener.tryAgain and then dismisses.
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
import android.view.Window
import android.widget.Button
import android.widget.TextView

import co.belvazo.outoftune.R

class ErrorDialog: FTWDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val rootView = inflater.inflate(R.layout.dialog_error, container, false)

        rootView?.findViewById<TextView?>(R.id.errorTextLine1)?.text = arguments.getString(TEXTLINE1_ARG)

        rootView?.findViewById<TextView?>(R.id.errorTextLine2)?.text = arguments.getString(TEXTLINE2_ARG)

        rootView.findViewById<Button>(R.id.tryAgainButton).setOnClickListener {
            listener?.tryAgain()

            dismiss()
        }

        return rootView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The host activity must implement Listener; otherwise attaching throws a
        // RuntimeException.
        when (context) {
            is Listener -> listener = context
            else -> throw RuntimeException("${context!!.toString()} must implement Listener")
        }
    }

    private var listener: Listener? = null

    interface Listener {
        fun tryAgain()
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onStart() {
        super.onStart()

        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        private const val FRAGMENT_TAG = "onError"

        private const val TEXTLINE1_ARG = "line1"
        private const val TEXTLINE2_ARG = "line2"

        const val ERROR_UNKNOWN = 0
        const val ERROR_NOINTERNET = 1
        const val ERROR_BACKEND = 2

        /**
         * Rows are indexed by the ERROR_ constants and each row holds the first and second text
         * line, e.g. row 1 (ERROR_NOINTERNET) gives "No internet connection!" and "Try again when
         * you are online".
         */
        val errors = arrayOf(
                arrayOf("Something went wrong.", "Please try again"),
                arrayOf("No internet connection!", "Try again when you are online"),
                arrayOf("We're having some problems!","Try again in a few seconds")
        )

        /**
         * The default 0 selects ERROR_UNKNOWN; a code outside 0..2 throws
         * ArrayIndexOutOfBoundsException before any dialog is created. Any prior dialog with the
         * same tag is removed in the same transaction, which also goes on the back stack.
         */
        fun show(fragmentManager: FragmentManager, error: Int = 0): ErrorDialog {
            val transaction = fragmentManager.beginTransaction()
            val prevFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
            if (prevFragment != null) {
                transaction.remove(prevFragment)
            }
            transaction.addToBackStack(null)

            val dialog = ErrorDialog()
            val args = Bundle()
            args.putString(TEXTLINE1_ARG, errors[error][0])
            args.putString(TEXTLINE2_ARG, errors[error][1])
            dialog.arguments = args
            dialog.show(transaction, FRAGMENT_TAG)

            return dialog
        }
    }
}
