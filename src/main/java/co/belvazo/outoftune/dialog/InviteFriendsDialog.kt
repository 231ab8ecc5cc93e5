/*
 * Dialog fragment that shows the user's referral code and sends an invite text and link to any app
 * that accepts a plain-text ACTION_SEND intent. onStart asks the host activity, which must
 * implement Listener, for the invite text; the host answers through receiveInviteText, which
 * stores it and enables the share button. While resumed, the dialog listens to CurrentProfile so
 * each delivered profile refreshes the referral code.
 */
package co.belvazo.outoftune.dialog

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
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
import android.widget.TextView

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.dp

/**
 * Shows the code that a user can share to invite friends to the game. Also gives the option to open any sharing dialog
 * on the user's device.
 */
class InviteFriendsDialog : FTWDialog(), CurrentProfile.Listener {
  /**
   * Host activity, set in onAttach and cleared in onDetach so no reference outlives the
   * attachment.
   */
  private var listener: Listener? = null
  private var text: String? = null
  private var link: String? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // Window setup happens here because requestWindowFeature must run before the dialog's content
    // view is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

    val view = inflater.inflate(R.layout.dialog_invite_friends, container, false)

    view.findViewById<ImageView>(R.id.inviteClose).setOnClickListener { dismiss() }
    view.findViewById<Button>(R.id.inviteShare).setOnClickListener { setShareIntent() }

    return view
  }

  override fun onStart() {
    super.onStart()
    // Sized after super.onStart, which shows the dialog; the invite text is requested again on
    // every start.
    dialog.window.setLayout(350.dp, 290.dp)

    listener?.getInviteText()
  }

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // A host that isn't a Listener fails at once; a null context throws NullPointerException from
    // the !! instead.
    if (context is Listener) {
      listener = context
    } else {
      throw RuntimeException("${context!!} must implement Listener")
    }
  }

  override fun onDetach() {
    super<FTWDialog>.onDetach()
    listener = null
  }

  override fun onResume() {
    super<FTWDialog>.onResume()
    CurrentProfile.addListener(this, true)
  }

  override fun onPause() {
    super<FTWDialog>.onPause()
    CurrentProfile.removeListener(this)
  }

  override fun onProfile(profile: UserProfile) {
    val referralCodeView = view.findViewById<TextView>(R.id.inviteReferralCode)
    referralCodeView.text = profile.referralCode
  }

  /**
   * Called by the host in reply to getInviteText; the view may already be gone, so the lookup is
   * null-safe.
   */
  fun receiveInviteText(text: String, link: String) {
    this.text = text
    this.link = link
    view?.findViewById<Button>(R.id.inviteShare)?.isEnabled = true
  }

  private fun setShareIntent() {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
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
    private const val FRAGMENT_TAG = "inviteFriends"

    fun show(fragmentManager: FragmentManager): InviteFriendsDialog {
      val transaction = fragmentManager.beginTransaction()
      val prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG)

      // Removing an earlier instance with the same tag in the same transaction keeps only one on
      // screen; the back-stack entry lets Back pop it.
      if (prev != null) transaction.remove(prev)

      transaction.addToBackStack(null)

      val dialog = InviteFriendsDialog()
      dialog.show(transaction, FRAGMENT_TAG)

      // Returned so the caller can later pass the invite text to it.
      return dialog
    }
  }
}
