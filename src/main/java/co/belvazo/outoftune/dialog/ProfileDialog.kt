/*
 * Shows the user's profile in a dialog window that fills the screen: the name, the wallet balance,
 * the photo with a spinning loader, and two popup menus, one on the cog and one on the photo. The
 * host activity must implement Listener, which onAttach enforces, and most actions are handed to
 * it. The three document entries instead open a viewer through ACTION_VIEW. While the dialog is
 * resumed it is registered with CurrentProfile, whose onProfile and onUserImage callbacks fill the
 * views. show() removes any dialog already tagged "profile" before adding a new one on the back
 * stack.
 */
package co.belvazo.outoftune.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.SimpleAdapter
import android.widget.TextView

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.MoneyUtil
import co.belvazo.outoftune.util.dp
import co.belvazo.outoftune.util.setVisi

/**
 * The dialog is its own CurrentProfile listener and the click listener for both popup menus, so
 * one onItemClick serves both menus by reading the ID of the clicked row.
 */
class ProfileDialog : FTWDialog(), CurrentProfile.Listener, AdapterView.OnItemClickListener {

    /**
     * Set in onAttach and cleared in onDetach; every call goes through ?., so a tap after detach
     * does nothing.
     */
    private var listener: ProfileDialog.Listener? = null

    /**
     * Created in onCreateView, then started and ended by onUserImage and ended again in onPause.
     */
    private var loaderAnimation: ObjectAnimator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Android requires window features to be requested before content is added, so this comes
        // before the layout is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE)

        val window = dialog.getWindow()
        window.setBackgroundDrawableResource(R.color.seventy_percent_black)

        val view = inflater.inflate(R.layout.dialog_profile, container, false)

        view.findViewById<ImageView>(R.id.profileClose).setOnClickListener {
            dismiss()
        }

        view.findViewById<ImageView>(R.id.profileCog).setOnClickListener {
            // Each row is a map with ID and TITLE keys; SimpleAdapter shows only TITLE in
            // menuTitle, and ID stays in the map for onItemClick.
            val menu = ArrayList<Map<String, String>>()
            menu.add(mapOf(Pair(ID, ID_TERMS), Pair(TITLE, getString(R.string.terms_of_use))))
            menu.add(mapOf(Pair(ID, ID_PRIVACY), Pair(TITLE, getString(R.string.privacy_policy))))
            menu.add(mapOf(Pair(ID, ID_RULES), Pair(TITLE, getString(R.string.contest_rules))))
            // The referral entry appears unless hasReferred is exactly true, so a null profile or
            // a null flag still shows it.
            if (CurrentProfile.profile?.hasReferred != true) {
                menu.add(mapOf(Pair(ID, ID_REFERRAL), Pair(TITLE, getString(R.string.add_referral_code))))
            }
            menu.add(mapOf(Pair(ID, ID_LOGOUT), Pair(TITLE, getString(R.string.logout))))

            val popup = ListPopupWindow(activity)
            val adapter = SimpleAdapter(activity, menu, R.layout.simple_menu, arrayOf(TITLE), intArrayOf(R.id.menuTitle))
            popup.setAnchorView(view.findViewById<ImageView>(R.id.profileCog))
            popup.setAdapter(adapter)
            popup.setWidth(175.dp)
            popup.setOnItemClickListener(this)
            popup.show()
        }

        view.findViewById<TextView>(R.id.profileName).setOnClickListener {
            listener?.changeUserName()
        }

        view.findViewById<ImageView>(R.id.profileImage).setOnClickListener {
            val menu = ArrayList<Map<String, String>>()
            menu.add(mapOf(Pair(ID, ID_PHOTO), Pair(TITLE, getString(R.string.take_a_photo))))
            menu.add(mapOf(Pair(ID, ID_GALLERY), Pair(TITLE, getString(R.string.from_gallery))))
            // Remove is offered only for an image URL that EMPTY_IMAGE does not match; matches()
            // needs the whole string to match and \d is one digit, so profile3.png counts as
            // default but profile12.png is removable.
            if (CurrentProfile.profile?.image != null && !EMPTY_IMAGE.matches(CurrentProfile.profile?.image!!)) {
                menu.add(mapOf(Pair(ID, ID_REMOVE), Pair(TITLE, getString(R.string.remove_photo))))
            }
            val popup = ListPopupWindow(activity)
            val adapter = SimpleAdapter(activity, menu, R.layout.simple_menu, arrayOf(TITLE), intArrayOf(R.id.menuTitle))
            popup.setAnchorView(view.findViewById<ImageView>(R.id.profileImage))
            popup.setAdapter(adapter)
            popup.setWidth(175.dp)
            popup.setOnItemClickListener(this)
            popup.show()
        }

        view.findViewById<LinearLayout>(R.id.profileWallet).setOnClickListener {
            listener?.openCashout()
        }

        // Rotates the loading overlay through one full turn per cycle.
        loaderAnimation = ObjectAnimator.ofFloat(
                view.findViewById<ImageView>(R.id.profileImageLoading),
                "rotation",
                0f,
                360f
        )
        // With INFINITE and RESTART each cycle jumps from 360 back to 0, which looks seamless
        // because both angles give the same orientation.
        loaderAnimation?.repeatCount = ValueAnimator.INFINITE
        loaderAnimation?.repeatMode = ValueAnimator.RESTART

        return view;
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A context that does not implement Listener makes attach throw, so the dialog cannot run
        // without a host.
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
        // Each start stretches the dialog window to fill the screen in both directions.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        super.onResume()
        // Pairs with removeListener in onPause, so profile callbacks reach the views only while
        // the dialog is resumed.
        CurrentProfile.addListener(this, true)
    }

    override fun onPause() {
        super.onPause()
        CurrentProfile.removeListener(this)
        // The resume replays the image's loading state, which starts the spinner again.
        loaderAnimation?.end()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // The row map comes back from the adapter; as? yields null for anything else, and a null
        // data matches no branch, so the tap is ignored.
        val data = parent?.adapter?.getItem(position) as? Map<*, *>

        when(data?.get(ID)) {
            ID_PHOTO -> {
                listener?.takePhoto()
            }
            ID_GALLERY -> {
                listener?.openGallery()
            }
            ID_REMOVE -> {
                listener?.removePhoto()
            }
            ID_TERMS -> {
                // ACTION_VIEW hands the URI to whatever app on the device handles it.
                activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/terms.html"))
                )
            }
            ID_PRIVACY -> {
                activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/privacy.html"))
                )
            }
            ID_RULES -> {
                activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/rules.html"))
                )
            }
            ID_REFERRAL -> {
                listener?.addReferrerCode()
            }
            ID_LOGOUT -> {
                listener?.logout()
            }
        }
    }

    /**
     * Each call overwrites the name, wallet state and amount with the latest profile values.
     */
    override fun onProfile(profile: UserProfile) {
        view.findViewById<TextView>(R.id.profileName).text = profile.name
        // Selected only for a positive balance; for example 0 gives false and 5 gives true.
        view.findViewById<LinearLayout>(R.id.profileWallet).isSelected = profile.balance > 0
        view.findViewById<TextView>(R.id.profileAmount).text = MoneyUtil.format(profile.balance)
    }

    override fun onUserImage(userImage: Bitmap, loading: Boolean) {
        // The bitmap is set even while loading, so the current picture stays visible under the
        // spinner.
        view.findViewById<ImageView>(R.id.profileImage).setImageBitmap(userImage)
        if (loading) {
            loaderAnimation?.start()
            view.findViewById<ImageView>(R.id.profileImageLoading).setVisi(true)
        } else {
            loaderAnimation?.end()
            view.findViewById<ImageView>(R.id.profileImageLoading).setVisi(false)
        }
    }

    companion object {
        /**
         * show() looks up the previous instance by this tag.
         */
        private val FRAGMENT_TAG = "profile"
        // Matches the default profile images, which cannot be removed
        private val EMPTY_IMAGE = "https://storage.googleapis.com/YOUR_APP_ID.appspot.com/images/profile\\d.png".toRegex()
        private val ID = "ID"
        private val TITLE = "TITLE"
        private val ID_REFERRAL = "referral"
        private val ID_LOGOUT = "logout"
        private val ID_PRIVACY = "privacy"
        private val ID_TERMS = "terms"
        private val ID_RULES = "rules"
        private val ID_PHOTO = "photo"
        private val ID_GALLERY = "gallery"
        private val ID_REMOVE = "remove"

        fun show(fragmentManager: FragmentManager): ProfileDialog {
            val transaction = fragmentManager.beginTransaction()
            val prev = fragmentManager.findFragmentByTag(ProfileDialog.FRAGMENT_TAG)
            if (prev != null) {
                transaction.remove(prev)
            }
            // A null back-stack name still lets Back pop this transaction and close the dialog.
            transaction.addToBackStack(null)

            val fragment = ProfileDialog()
            fragment.show(transaction, ProfileDialog.FRAGMENT_TAG)
            return fragment
        }
    }

    interface Listener {
        fun addReferrerCode()
        fun logout()
        fun changeUserName()
        fun takePhoto()
        fun openGallery()
        fun removePhoto()
        fun openCashout()
    }
}
