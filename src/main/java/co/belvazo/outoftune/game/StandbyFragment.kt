/*
 * Standby screen fragment that shows a ViewPager of guide airings and buttons for the Instagram
 * link, the referral, the profile, lifelines help and inviting. onCreateView inflates the layout
 * and wires the clicks, most of which go to the host activity through Listener, which onAttach
 * requires. onViewCreated then fills the pager from Guide.airings. Once the activity exists, the
 * fragment registers for CurrentProfile updates, which set the coin count, the referral views and
 * the avatar. onDestroyView unregisters, disposes the bag and releases the pager adapter.
 */
package co.belvazo.outoftune.game

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.Guide
import co.belvazo.outoftune.R
import co.belvazo.outoftune.dialog.ProfileDialog
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.EventReport
import co.belvazo.outoftune.util.dp
import co.belvazo.outoftune.util.setVisi

import io.reactivex.disposables.CompositeDisposable

import mu.KotlinLogging

class StandbyFragment : Fragment(), CurrentProfile.Listener {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so the click handlers do nothing
     * while the fragment is detached.
     */
    private var listener: Listener? = null
    private var airing: AiringViewModel? = null
    private var uri: Uri? = null

    /**
     * Stays true until the first global layout has set the pager's side padding.
     */
    private var needsGuideResize = true
    /**
     * Disposed in cleanup. A disposed CompositeDisposable disposes anything added to it later
     * straight away.
     */
    private val disposeBag = CompositeDisposable()

    fun setModel(model: AiringViewModel) {
        airing = model
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Register for profile updates and get the current profile right away.
        CurrentProfile.addListener(this, true)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        cleanup()
        // The guide's player goes with the view.
        (view?.findViewById<ViewPager>(R.id.guideViewPager)?.adapter as? GuidePagerAdapter)?.release()
    }

    /**
     * The isDisposed check skips a second dispose when this runs again, for example from
     * onDestroyView after an earlier call.
     */
    fun cleanup() {
        CurrentProfile.removeListener(this)
        if (!disposeBag.isDisposed) {
            disposeBag.dispose()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_standby, container, false)


        view.findViewById<ViewPager>(R.id.guideViewPager).clipToPadding = false
        view.findViewById<ViewPager>(R.id.guideViewPager).pageMargin = 50.dp

        view.findViewById<ViewPager>(R.id.guideViewPager).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener is never removed and fires on every layout, including the
                        // one setPadding requests, so this flag limits the work to the first pass.
                        if (needsGuideResize) {
                            // Pad the sides so each page keeps the standard ratio of the view
                            // relative to the pager's height.
                            val pad = (view.findViewById<ViewPager>(R.id.guideViewPager).measuredWidth - view.findViewById<ViewPager>(R.id.guideViewPager).measuredHeight * 1.6292682927) / 2
                            view.findViewById<ViewPager>(R.id.guideViewPager).setPadding(pad.toInt(), 0, pad.toInt(), 0)
                            needsGuideResize = false
                        }
                    }
                })



        // Behind the scenes video
        uri = Uri.parse("android.resource://" + activity.packageName + "/" + R.raw.behind_scenes)

        view.findViewById<LinearLayout>(R.id.standbyBehindTheScenes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val url = "http://instagram.com/examplegame"
                val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(url))
                EventReport.instance?.instagramLinkTapped("oot")

                startActivity(viewIntent)
            }
        })


        // Referral
        view.findViewById<TextView>(R.id.standbyReferral).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.openReferralDialog()
            }
        })

        // Profile
        view.findViewById<ImageView>(R.id.standbyProfile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ProfileDialog.show(fragmentManager)
            }
        })

        // Notes / Lifelines
        view.findViewById<LinearLayout>(R.id.standbyNotes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.openLifelinesHelp()
            }
        })

        // Invite
        view.findViewById<Button>(R.id.standbyInvite).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.invite(EventReport.InviteFriendsFrom.STANDBY)
            }
        })

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val airings = Guide.airings.value
        val adapter = GuidePagerAdapter(fragmentManager, airings, context)

        if (view != null) {
            // Keeps every page except the current one in memory, so 5 airings give a limit of 4.
            // ViewPager raises any limit below 1, as with 0 or 1 airing, to 1.
            view.findViewById<ViewPager>(R.id.guideViewPager).offscreenPageLimit = airings.size - 1
            view.findViewById<ViewPager>(R.id.guideViewPager).adapter = adapter
        }

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement Listener. Any other context fails the attach with an exception,
        // and a null context fails at the !! cast.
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

    /**
     * The coin count is shown only when it is above zero. hasReferred switches between the
     * behind-the-scenes link and the referral prompt, so one of the two is visible at a time.
     */
    override fun onProfile(profile: UserProfile) {
        // Lifelines
        view.findViewById<TextView>(R.id.standbyNotesNum)?.text = profile.coins.toString()
        view.findViewById<TextView>(R.id.standbyNotesNum)?.setVisi(profile.coins > 0)

        // Referrals
        view.findViewById<LinearLayout>(R.id.standbyBehindTheScenes)?.setVisi(profile.hasReferred)
        view.findViewById<TextView>(R.id.standbyReferral)?.setVisi(!profile.hasReferred)
    }

    /**
     * Puts each received avatar bitmap into the profile image.
     */
    override fun onUserImage(userImage: Bitmap, loading: Boolean) {
        view.findViewById<ImageView>(R.id.standbyProfile)?.setImageBitmap(userImage)
    }

    /**
     * Callbacks the host activity provides for the lifelines help, the referral dialog and invites
     * tagged with their source.
     */
    interface Listener {

        fun openLifelinesHelp()

        fun openReferralDialog()
        fun invite(from: EventReport.InviteFriendsFrom)
    }

    companion object {
        var logger = KotlinLogging.logger("oot.${StandbyFragment::class.java.simpleName}")

        /**
         * Builds the fragment and hands it the airing model through setModel rather than through
         * arguments.
         */
        fun newInstance(airing: AiringViewModel): StandbyFragment {
            val sf = StandbyFragment()
            sf.setModel(airing)

            return sf
        }
    }
}
