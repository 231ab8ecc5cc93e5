/*
 * Base for dialogs shown as borderless, initially non-focusable windows that copy the activity's
 * system UI visibility once shown. Subclasses inherit the show overrides, where
 * executePendingTransactions makes the dialog exist before its window flags are cleared. They also
 * inherit a DialogAnimation window animation, set once the activity is created.
 */
package co.belvazo.outoftune.dialog

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.widget.FrameLayout

import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.dp

abstract class FTWDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window.addFlags(FLAG_NOT_FOCUSABLE)
        dialog.window.addFlags(FLAG_FULLSCREEN)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun show(manager: FragmentManager?, tag: String?) {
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
        // Only FLAG_NOT_FOCUSABLE is cleared here, after the decor view takes the activity's
        // visibility flags; FLAG_FULLSCREEN stays set on this path.
        dialog.window.clearFlags(FLAG_NOT_FOCUSABLE)

        return result
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog.window.attributes.windowAnimations = R.style.DialogAnimation
    }

    /**
     * Must run after the view is created, since it replaces the view's layout params: the window
     * fills the screen and the content keeps 53.dp margins on the left and right.
     */
    protected fun fullScreenDialog() {
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(53.dp, 0, 53.dp, 0)
        view.layoutParams = layoutParams
    }
}
