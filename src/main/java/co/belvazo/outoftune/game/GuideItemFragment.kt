/*
 * Shows one airing as a page: it fills date, prize, guest and theme text from an AiringInfo model,
 * then loads the background and badge images after the first layout pass. Video and sound are
 * handed to a Listener that holds the player and the mute flag. The fragment only tells it when to
 * play or pause and updates the sound icon. Whether it plays is gated by isFocused, which is set
 * by setFocused, the visibility hint and playVideo, and read by the surface callbacks, taps and
 * onResume. The delegate is set only through newInstance, before onCreateView reads it.
 */
package co.belvazo.outoftune.game

import android.app.Fragment
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.constraint.Constraints
import android.support.v4.content.ContextCompat
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.AiringInfo
import co.belvazo.outoftune.util.CircleTransform
import co.belvazo.outoftune.util.TimeUtils
import co.belvazo.outoftune.util.dp
import co.belvazo.outoftune.util.setVisi

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import mu.KotlinLogging

class GuideItemFragment : Fragment(), SurfaceHolder.Callback {
    val logger = KotlinLogging.logger("oot.${GuideItemFragment::class.java.simpleName}")

    /**
     * Stays null until setModel runs; every step that reads it then does nothing, so the page
     * shows only the layout defaults.
     */
    private var airing: AiringInfo? = null

    private var audioDelegate: Listener? = null
    /**
     * Marks this page as the current one. setFocused and playVideo set it, pauseVideo clears it,
     * and onPause leaves it alone so that onResume can start the video again.
     */
    private var isFocused = false

    fun setModel(model: AiringInfo) {
        airing = model
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system makes again has only its arguments.
        arguments?.getParcelable<AiringInfo>(ARG_AIRING)?.let { setModel(it) }
    }

    /**
     * The surface can appear after the page is already focused, so playback waits for this
     * callback when focused; the delegate then receives a SurfaceView that is ready to draw into.
     */
    override fun surfaceCreated(surfaceHolder: SurfaceHolder?) {
        if (isFocused) {
            playVideo()
        }
    }

    override fun surfaceChanged(p0: SurfaceHolder?, p1: Int, p2: Int, p3: Int) {
    }

    override fun surfaceDestroyed(p0: SurfaceHolder?) {
        if (isFocused) {
            stopVideo()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_guide_item, container, false)
        airing?.let {
            val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val dayFormat = SimpleDateFormat("EEEE", Locale.US)

            // The checks run in order, because an airing today is also within the week. A start
            // time one day ahead counts as tomorrow, since minus one day it is today. A start
            // three days ahead gives the weekday name and time. A start eight or more days ahead
            // gives null, which leaves the text empty.
            val date = when {
                DateUtils.isToday(it.startTime) -> getString(R.string.nextToday, timeFormat.format(Date(it.startTime)))

                DateUtils.isToday(it.startTime - DateUtils.DAY_IN_MILLIS) -> getString(R.string.nextTomorrow, timeFormat.format(Date(it.startTime)))

                it.startTime < TimeUtils.now() + DateUtils.WEEK_IN_MILLIS -> getString(R.string.thisWeek, dayFormat.format(Date(it.startTime)), timeFormat.format(Date(it.startTime)))

                else -> null
            }
            view.findViewById<TextView>(R.id.itemDate).text = date

            // The currency is formatted with zero to two fraction digits, so a prize of 5000 shows
            // as $5,000 and 12.5 shows as $12.5.
            val prize = NumberFormat.getCurrencyInstance(Locale.US).apply {
                maximumFractionDigits = 2
                minimumFractionDigits = 0
            }.format(it.prize)
            view.findViewById<TextView>(R.id.itemPrize).text = getString(R.string.prize, prize)

            if (it.specialGuest.isNullOrEmpty()) {
                view.findViewById<ConstraintLayout>(R.id.itemGuestContainer).setVisi(false)
            } else {
                view.findViewById<ConstraintLayout>(R.id.itemGuestContainer).setVisi(true)
                view.findViewById<TextView>(R.id.itemGuest).text = airing?.specialGuest
            }

            // Without a guest image URL no load is started, and the ImageView keeps what the
            // layout gives it.
            if (!it.specialGuestImageUrl.isNullOrEmpty()) {
                Picasso.get().load(airing?.specialGuestImageUrl)
                        .fit()
                        .centerCrop()
                        .transform(CircleTransform())
                        .into(view.findViewById(R.id.itemGuestImage) as ImageView)
            }

            // The theme text is shown only when it is non-empty; setBadge may hide it again once
            // the badge shows the theme instead.
            view.findViewById<TextView>(R.id.itemTheme).apply {
                setVisi(!it.theme.isNullOrEmpty())
            }
            view.findViewById<TextView>(R.id.itemTheme).text = airing?.theme
        }

        // The images wait for the first layout pass, because fit() needs the target size and
        // setBadge reads the theme text's measured height. The listener removes itself so that
        // this runs once per view.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setBackground(view)
                setBadge(view)
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        // Taps change the sound only on the focused page.
        view.setOnClickListener {
            if (isFocused) {
                toggleAudio()
            }
        }

        audioDelegate?.let { ad ->
            updateAudio(ad.audioMuted)
        }

        setVideo(view)

        return view
    }

    /**
     * True plays and false pauses. Both return at once while there is no view, and playVideo
     * returns before it sets isFocused, so a hint that arrives before the view exists does not
     * mark the page focused.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            playVideo()
        } else {
            pauseVideo()
        }
    }

    private fun setBackground(view: View) {
        if (airing?.backgroundStillUrl.isNullOrEmpty()) {
            Picasso.get().load(R.drawable.default_guide_item_bg)
                    .fit()
                    .centerCrop()
                    .into(view.findViewById(R.id.itemBackground) as ImageView)

        } else {
            // A separate Picasso instance is built only to attach a failure listener, and shut
            // down once its load is done. A failed load falls back to the default background
            // through the shared instance.
            val builder = Picasso.Builder(activity)
            // This listener is the only one attached, so only loads made through this instance
            // fall back to the default image.
            builder.listener(object : Picasso.Listener {
                override fun onImageLoadFailed(picasso: Picasso, uri: Uri, exception: Exception) {
                    Picasso.get().load(R.drawable.default_guide_item_bg)
                            .fit()
                            .centerCrop()
                            .into(view.findViewById(R.id.itemBackground) as ImageView)
                }
            })
            val built = builder.build()
            built.load(airing?.backgroundStillUrl)
                    .placeholder(R.drawable.default_guide_item_bg)
                    .fit()
                    .centerCrop()
                    .into(view.findViewById(R.id.itemBackground) as ImageView, object : Callback {
                        // The extra instance is shut down on success and on error alike, so each
                        // background load leaves none running.
                        override fun onSuccess() = built.shutdown()
                        override fun onError(e: Exception) = built.shutdown()
                    })
        }
    }

    /**
     * Without a theme, the badge image goes straight into itemBadge. With a theme, badgeContainer
     * is made taller and gets a code-built image and a text view, and the layout's theme text is
     * hidden.
     */
    private fun setBadge(view: View) {
        if (airing?.theme.isNullOrEmpty()) {
            if (!airing?.badgeUrl.isNullOrEmpty()) {
                Picasso.get().load(airing?.badgeUrl)
                        .fit()
                        .centerCrop(Gravity.TOP)
                        .transform(RoundedCornersTransformation(20.dp, 0,
                                RoundedCornersTransformation.CornerType.BOTTOM_LEFT))
                        .into(view.findViewById(R.id.itemBadge) as ImageView)
            }
        } else {
            // This height is valid only because the method runs from the global layout listener,
            // after measuring.
            val themeHeight = view.findViewById<TextView>(R.id.itemTheme).measuredHeight
            val badgeParams = view.findViewById<ConstraintLayout>(R.id.badgeContainer).layoutParams as ConstraintLayout.LayoutParams

            // Height is 55 + 7 + 10 = 72 dp plus the theme text height. For a theme 40 px tall, it
            // is 72.dp + 40.
            val badgeHeight = 55.dp + 7.dp + themeHeight + 10.dp
            badgeParams.height = badgeHeight

            view.findViewById<ConstraintLayout>(R.id.badgeContainer).layoutParams = badgeParams

            // A generated id is needed because a ConstraintSet refers to views by id.
            val imageView = ImageView(activity).apply {
                id = View.generateViewId()
                layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT)
            }

            Picasso.get().load(airing?.badgeUrl)
                    .fit()
                    .centerCrop(Gravity.TOP)
                    .transform(RoundedCornersTransformation(20.dp, 0,
                            RoundedCornersTransformation.CornerType.BOTTOM_LEFT))
                    .into(imageView)

            val textView = TextView(activity).apply {
                id = View.generateViewId()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(activity, R.color.ninety_white))

                text = airing?.theme

                val params = Constraints.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT)
                // The text sits 62 dp from the top, which is the 55 + 7 dp above it in
                // badgeHeight, leaving 10 dp below it.
                params.setMargins(0, 62.dp, 0, 0)
                this.gravity = Gravity.CENTER
                this.layoutParams = params
            }

            view.findViewById<ConstraintLayout>(R.id.badgeContainer).addView(imageView)
            view.findViewById<ConstraintLayout>(R.id.badgeContainer).addView(textView)

            // A clone of the container's current constraints is taken, then the text's top is
            // connected to the container's top, and the result is applied back to the container.
            val set = ConstraintSet().apply {
                clone(view.findViewById<ConstraintLayout>(R.id.badgeContainer))
                connect(
                        textView.id,
                        ConstraintSet.TOP,
                        view.findViewById<ConstraintLayout>(R.id.badgeContainer).id,
                        ConstraintSet.TOP,
                        62.dp)
            }
            set.applyTo(view.findViewById(R.id.badgeContainer) as ConstraintLayout)

            view.findViewById<TextView>(R.id.itemTheme).setVisi(false)
        }
    }

    /**
     * Without a video URL the sound icon is hidden and no surface callback is added, so the
     * surface never starts or stops playback for this page.
     */
    private fun setVideo(view: View) {
        if (airing?.backgroundUrl.isNullOrEmpty()) {
            view.findViewById<ImageView>(R.id.itemSoundIndicator).setVisi(false)
        } else {
            val holder = view.findViewById<SurfaceView>(R.id.itemBackgroundVideo).holder
            holder?.addCallback(this)
        }
    }

    fun setFocused() {
        isFocused = true
    }

    /**
     * The fragment marks itself focused before asking the delegate to play. The icon is updated
     * from the delegate's mute flag before being shown, so it matches the current sound state.
     */
    private fun playVideo() {
        val view = view ?: return

        isFocused = true
        if (!airing?.backgroundUrl.isNullOrEmpty()) {
            audioDelegate?.let { ad ->
                updateAudio(ad.audioMuted)
            }

            view.findViewById<ImageView>(R.id.itemSoundIndicator).setVisi(true)

            airing?.backgroundUrl?.let { videoUrl ->
                audioDelegate?.let {
                    // The delegate gets the background ImageView as well as the surface, under the
                    // name placeholder.
                    it.playVideo(videoUrl,
                            view.findViewById(R.id.itemBackgroundVideo) as SurfaceView,
                            view.findViewById(R.id.itemBackground) as ImageView)
                }
            }
        }
    }

    /**
     * Focus is cleared before stopping, so a later surface or resume callback does not restart the
     * video on a page the user has left.
     */
    private fun pauseVideo() {
        if (view == null) return
        isFocused = false
        stopVideo()
    }

    /**
     * The sound icon is always hidden, but the delegate is asked to pause only when this airing
     * has a video URL.
     */
    private fun stopVideo() {
        view.findViewById<ImageView>(R.id.itemSoundIndicator).setVisi(false)
        if (!airing?.backgroundUrl.isNullOrEmpty()) {
            audioDelegate?.pauseVideo()
        }
    }

    /**
     * The mute flag lives in the delegate, not the fragment. A tap flips it there and redraws the
     * icon; pages without a video ignore taps.
     */
    private fun toggleAudio() {
        if (airing?.backgroundUrl.isNullOrEmpty()) {
            return
        }
        audioDelegate?.let {
            val mute = !it.audioMuted
            audioDelegate?.audioMuted = mute
            updateAudio(mute)
        }
    }

    /**
     * This does nothing when there is no view yet, so it can be called from onCreateView and
     * playVideo in any order.
     */
    private fun updateAudio(muted: Boolean) {
        (view?.findViewById<ImageView>(R.id.itemSoundIndicator))?.let { v ->
            v.setImageResource(if (muted) R.drawable.sound_off else R.drawable.sound_on)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isFocused) {
            playVideo()
        }
    }

    /**
     * The video stops but focus is kept, so that onResume plays it again.
     */
    override fun onPause() {
        super.onPause()
        if (view == null) return
        stopVideo()
    }

    /**
     * Implemented outside this fragment. It owns the video player and the mute state that every
     * call here reads or writes.
     */
    interface Listener {
        fun playVideo(videoUrl: String, playerView: SurfaceView, placeholder: ImageView)
        fun pauseVideo()
        var audioMuted: Boolean
    }

    companion object {
        /**
         * The key under which newInstance stores the model and onCreate reads it back.
         */
        private const val ARG_AIRING = "airing"

        /**
         * The delegate and model are stored in fields. Both must be set before onCreateView reads
         * them. The model is kept in the arguments as well, so a page made again still has it.
         */
        fun newInstance(airing: AiringInfo, ad: Listener): GuideItemFragment {
            return GuideItemFragment().apply {
                audioDelegate = ad
                setModel(airing)
                arguments = Bundle().apply { putParcelable(ARG_AIRING, airing) }
            }
        }
    }
}
