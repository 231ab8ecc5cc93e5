/*
 * Shows a full-window comment box whose field starts with text from the companion show and returns
 * the edited text to the host activity through Listener. The keyboard's send action posts the text
 * through postComment and clears the field. Tapping the root view, or the keyboard hiding, passes
 * the current text to updateComment instead. Both paths hide the keyboard and dismiss the dialog,
 * and onStart sizes the window and focuses the field.
 */
package co.belvazo.outoftune.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.view.inputmethod.EditorInfo

import co.belvazo.outoftune.R
import co.belvazo.outoftune.game.KeyboardEditText

import io.fabric.sdk.android.services.common.CommonUtils

class CommentDialog: DialogFragment(), KeyboardEditText.KeyboardListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // The window starts non-focusable and fullscreen; the show overrides clear these flags
        // later, once the dialog has been created.
        dialog.window.addFlags(FLAG_NOT_FOCUSABLE)
        dialog.window.addFlags(FLAG_FULLSCREEN)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // Safe calls cover a dialog that does not exist yet; executePendingTransactions after
        // super.show forces the fragment to create it, so the later plain calls can reach its
        // window.
        dialog?.window?.addFlags(FLAG_NOT_FOCUSABLE)
        dialog?.window?.addFlags(FLAG_FULLSCREEN)
        super.show(manager, tag)
        fragmentManager.executePendingTransactions()
        dialog.window.clearFlags(FLAG_NOT_FOCUSABLE)
        dialog.window.clearFlags(FLAG_FULLSCREEN)
    }

    override fun show(transaction: FragmentTransaction?, tag: String?): Int {
        val result = super.show(transaction, tag)

        fragmentManager.executePendingTransactions()

        // Match the activity's system UI visibility
        dialog.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility
        // Only FLAG_NOT_FOCUSABLE is cleared on this path, and only after the activity's system UI
        // visibility has been copied, so FLAG_FULLSCREEN from onCreateDialog stays on.
        dialog.window.clearFlags(FLAG_NOT_FOCUSABLE)

        return result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window.setDimAmount(0f)

        val rootView = inflater.inflate(R.layout.dialog_comment, container, false)

        rootView.setOnClickListener({ _ -> close() })

        rootView.findViewById<KeyboardEditText>(R.id.commentText).setOnKeyboardListener(this)

        // Expects arguments set by the companion show; the selection then puts the cursor at the
        // end, e.g. after all 5 characters of a 5-character text.
        rootView.findViewById<KeyboardEditText>(R.id.commentText).setText(arguments.getString(TEXT_ARG))
        rootView.findViewById<KeyboardEditText>(R.id.commentText).setSelection(rootView.findViewById<KeyboardEditText>(R.id.commentText).text.length)

        rootView.findViewById<KeyboardEditText>(R.id.commentText).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendComment()
                true
            } else {
                false
            }
        }

        rootView.findViewById<KeyboardEditText>(R.id.commentText).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                dialog.window.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        return rootView
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // A host that does not implement Listener fails here with a RuntimeException; a null
        // context reaches the else branch and fails at the !! instead.
        when (context) {
            is Listener -> listener = context
            else -> throw RuntimeException("${context!!.toString()} must implement Listener")
        }
    }

    /**
     * The keyboard going away counts as leaving the dialog, so the text is saved through close
     * rather than posted.
     */
    override fun onStateChanged(keyboardEditText: KeyboardEditText, showing: Boolean) {
        if (!showing) {
            close()
        }
    }

    private var listener: Listener? = null

    interface Listener {
        fun postComment(text: String)
        fun updateComment(text: String)
    }

    fun sendComment() {
        // The text is read before the field is cleared; swapping these lines would post an empty
        // string.
        listener?.postComment(view.findViewById<KeyboardEditText>(R.id.commentText).text.toString())
        view.findViewById<KeyboardEditText>(R.id.commentText).text.clear()

        CommonUtils.hideKeyboard(activity, view.findViewById<KeyboardEditText>(R.id.commentText))
        dismiss()
    }

    fun close() {
        listener?.updateComment(view.findViewById<KeyboardEditText>(R.id.commentText).text.toString())
        CommonUtils.hideKeyboard(activity, view.findViewById<KeyboardEditText>(R.id.commentText))
        dismiss()
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onStart() {
        super.onStart()

        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        view.findViewById<KeyboardEditText>(R.id.commentText).requestFocus()
    }

    companion object {
        private const val FRAGMENT_TAG = "postComment"

        private const val TEXT_ARG = "text"

        /**
         * Any dialog already shown under the same tag is removed in the same transaction, so at
         * most one comment dialog stays added through this path; the transaction also goes on the
         * back stack.
         */
        fun show(fragmentManager: FragmentManager, text: String): CommentDialog {
            val transaction = fragmentManager.beginTransaction()
            val prevFragment: Fragment? = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
            if (prevFragment != null) {
                transaction.remove(prevFragment)
            }
            transaction.addToBackStack(null)

            val dialog = CommentDialog()
            val args = Bundle()
            args.putString(TEXT_ARG, text)
            dialog.arguments = args
            dialog.show(transaction, FRAGMENT_TAG)

            return dialog
        }
    }
}
