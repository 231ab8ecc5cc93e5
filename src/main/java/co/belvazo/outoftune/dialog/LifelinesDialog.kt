/*
 * Dialog fragment offering lifelines with an invite button that sends text and a link to any app
 * handling a plain-text ACTION_SEND intent. The host activity must implement Listener: onStart
 * asks it for the invite text, and it replies through receiveInviteText, which stores the text and
 * link and enables the invite button.
 */
package co.belvazo.outoftune.dialog

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView

import co.belvazo.outoftune.R
import co.belvazo.outoftune.util.dp

/**
 * Lifelines dialog that also lets the user share an invite with friends.
 */

class LifelinesDialog : FTWDialog() {
  /**
   * Host activity, held only between onAttach and onDetach.
   */
  private var listener: Listener? = null
  private var text: String? = null
  private var link: String? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

    // Window flags are set before inflating because requestWindowFeature must precede the dialog's
    // content view.
    val view = inflater.inflate(R.layout.dialog_lifelines, container, false)

    view.findViewById<ImageView>(R.id.lifelinesClose).setOnClickListener { dismiss() }
    view.findViewById<Button>(R.id.lifelinesInvite).setOnClickListener { setShareIntent() }

    return view
  }

  override fun onStart() {
    super.onStart()
    // Resized after super.onStart has shown the dialog, wider than the invite dialog, and then the
    // host is asked again for the invite text.
    dialog.window.setLayout(410.dp, 290.dp)

    listener?.getInviteText()
  }

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    if (context is Listener) {
      listener = context
    } else {
      // Non-Listener hosts fail immediately; a null context fails earlier at the !!.
      throw RuntimeException("${context!!} must implement Listener")
    }
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
  }

  fun receiveInviteText(text: String, link: String) {
    this.text = text
    this.link = link
    // The view can be null if the reply arrives after it was destroyed, hence the safe calls.
    view?.findViewById<Button>(R.id.lifelinesInvite)?.isEnabled = true
  }

  private fun setShareIntent() {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    // Text and link are joined with a single space into one shared string.
    intent.putExtra(Intent.EXTRA_TEXT, "$text $link")
    activity.startActivity(intent)
  }

  /**
   * When this dialog is open, any activity that holds it must implement this interface.
   */
  interface Listener {
    fun getInviteText()
  }

  companion object {
    private const val FRAGMENT_TAG = "Lifelines"

    fun show(fragmentManager: FragmentManager): LifelinesDialog {
      val transaction = fragmentManager.beginTransaction()
      val prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG)

      // An existing dialog under the same tag is removed in the same transaction so two never
      // stack.
      if (prev != null) transaction.remove(prev)

      transaction.addToBackStack(null)

      val dialog = LifelinesDialog()
      dialog.show(transaction, FRAGMENT_TAG)

      return dialog
    }
  }
}
