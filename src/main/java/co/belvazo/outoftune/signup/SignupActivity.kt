/*
 * Drives a paged sign-up flow made of a logo page followed by answer pages. Each page reports its
 * index and answer through onNext, and the activity then moves the pager, sends or checks a phone
 * code, signs in with email and password, or saves a user name. The pager's current page is the
 * shared state: onNext, onBack, signInCallback and onProfile all read signupPager.currentItem to
 * know the current step. Sign-in results arrive through Firebase Auth task listeners. Profile
 * changes arrive through the CurrentProfile listener, which is registered in onCreate and removed
 * in onDestroy.
 */
package co.belvazo.outoftune.signup

import android.app.Fragment
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.telephony.PhoneNumberUtils
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.EditText

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.dialog.ReferralDialog
import co.belvazo.outoftune.game.GameActivity
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.ArrayFragmentAdapter
import co.belvazo.outoftune.util.EventReport
import co.belvazo.outoftune.util.NonSwipeableViewPager

import com.github.michaelbull.result.get
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_signup.*

import mu.KotlinLogging

/**
 * Receives page events from SignupFragment and SignupLogoFragment, referral codes from
 * ReferralDialog and profile changes from CurrentProfile.
 */
class SignupActivity : FTWActivity(),
        SignupFragment.Listener, SignupLogoFragment.Listener, ReferralDialog.Listener, CurrentProfile.Listener {

    private val logger = KotlinLogging.logger("oot.${SignupActivity::class.java.simpleName}")
    /**
     * When true, the pages use the email/password strings and input types, and onNext signs in
     * with email; otherwise the phone-number flow runs.
     */
    private val emailAuth = "rehearsal" == "rehearsal" || Build.FINGERPRINT.contains("generic")
    /**
     * Formatted number last passed to verifyPhoneNumber; onResend and the resent-code branch of
     * verifyCode reuse it, and both do nothing while it is null.
     */
    private var lastSent: String? = null
    /**
     * Set by onCodeSent; verifyCode does nothing at all while this is null, including in the
     * resent-code branch.
     */
    private var verificationId: String? = null
    private var token: PhoneAuthProvider.ForceResendingToken? = null
    private var adapter: PagerAdapter? = null
    private var emailAddress: String? = null
    /**
     * Set by onResend; while true, verifyCode checks the code through the server API instead of
     * building a phone credential, and onBack clears it once the pager is below page 2.
     */
    private var codeReSent: Boolean = false
    /**
     * Starts at 0, so the first layout pass always sets the pager height.
     */
    private var usableHeightPrevious: Int = 0
    /**
     * Captured once in onCreate and edited in place by possiblyResizeChildOfContent, followed by
     * requestLayout.
     */
    private var pagerLayoutParams: ConstraintLayout.LayoutParams? = null
    /**
     * Null until the first onPause, so the first onResume plays the video from its start.
     */
    private var videoPosition: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with removeListener in onDestroy.
        CurrentProfile.addListener(this)
        setContentView(R.layout.activity_signup)

        val titles = resources.getStringArray(if (emailAuth) R.array.signup_titles_rehearsal else R.array.signup_titles)
        val hints = resources.getStringArray(if (emailAuth) R.array.signup_hints_rehearsal else R.array.signup_hints)
        val buttons = resources.getStringArray(if (emailAuth) R.array.signup_buttons_rehearsal else R.array.signup_buttons)
        // Entry i-1 of titles, hints, buttons and types belongs to page i, so the title array must
        // have at most three entries or types[i-1] goes out of range.
        val types = if (emailAuth) intArrayOf(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_CLASS_TEXT)
            else intArrayOf(InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT)
        // Page 0 is the logo and pages 1..n are SignupFragments with index i; three titles give
        // four pages (0 to 3), matching the indices onNext handles.
        val fragments = listOf<Fragment>(SignupLogoFragment.newInstance()) + (1..titles.size).map { i -> SignupFragment.newInstance(i, titles[i-1], hints[i-1], buttons[i-1], types[i-1], i == 2, i == 3) }

        adapter = ArrayFragmentAdapter(fragmentManager, fragments.toTypedArray())
        signupPager.adapter = adapter
        // Runs on every layout pass; possiblyResizeChildOfContent returns without changes when the
        // visible height has not moved.
        signupPager.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
        signupPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // currentItem > 0 excludes the logo page, which is what makes the SignupFragment
                // cast valid. Posting defers focus and the keyboard until the settled page's view is
                // laid out.
                if (state == ViewPager.SCROLL_STATE_IDLE && signupPager.currentItem > 0) {
                    Handler().post {
                        (fragments[signupPager.currentItem] as SignupFragment).view.findViewById<EditText>(R.id.signupAnswer)?.let {
                            it.requestFocus()
                            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput((fragments[signupPager.currentItem] as SignupFragment).view
                                    .findViewById<EditText>(R.id.signupAnswer), 0)
                        }
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {}

        })
        // Assumes the pager sits in a ConstraintLayout; the params are kept so the keyboard resize
        // can change their height.
        pagerLayoutParams = signupPager.layoutParams as ConstraintLayout.LayoutParams

        val uri = Uri.parse("android.resource://${packageName}/${R.raw.signup_video}")
        signupVideo?.setVideoURI(uri)
        signupVideo?.setOnPreparedListener {
            it.isLooping = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Seeks back to the position saved in onPause before restarting.
        videoPosition?.let {
            signupVideo?.seekTo(it)
        }
        signupVideo?.start()
    }

    override fun onPause() {
        super.onPause()
        // Saved before pausing so onResume can seek back to it.
        videoPosition = signupVideo.currentPosition
        signupVideo?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        CurrentProfile.removeListener(this)
    }

    /**
     * The page index picks the step. In email mode, page 1 stores the address and page 2 signs in
     * with that address and the password. In phone mode, page 1 sends a code and page 2 checks it.
     * Page 3 saves the name in both modes.
     */
    override fun onNext(index: Int, answer: String) {
        if (emailAuth) {
            when (index) {
                0 -> signupPager.currentItem = 1
                1 -> {
                    emailAddress = answer
                    signupPager.currentItem = 2
                }
                2 -> {
                    // emailAddress!! relies on page 1 having run first. On success only the ID
                    // token is fetched and updateGcmToken called; this branch neither moves the
                    // pager nor reports a sign-up event.
                    fbAuth?.signInWithEmailAndPassword(emailAddress!!, answer)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            task.result!!.user.getIdToken(false).addOnCompleteListener { idTask ->
                                if (idTask.isSuccessful) {
                                    OutOfTuneApplication.updateGcmToken {}
                                } else {
                                    logger.warn(idTask.exception) { "getIdToken: failure" }
                                    showError(R.string.signup_error_something_wrong)
                                }
                            }

                        } else {
                            showError(R.string.signup_error_something_wrong)
                        }
                    }
                }
                3 -> updateUsername(answer)
            }
        } else {
            when (index) {
                0 -> signupPager.currentItem = 1
                1 -> sendCode(answer)
                2 -> verifyCode(answer)
                3 -> updateUsername(answer)
            }
        }
    }

    /**
     * Going back stops at page 0. Returning from page 2 to page 1 clears codeReSent, so a newly
     * entered number is again checked with a phone credential.
     */
    override fun onBack() {
        if (signupPager.currentItem > 0) {
            signupPager.currentItem = signupPager.currentItem - 1
        }
        if (signupPager.currentItem < 2) {
            codeReSent = false
        }
    }

    override fun onReferral() {
        ReferralDialog.show(fragmentManager)
    }

    /**
     * The number is URL-encoded for getAuthCode. The neutral notice is shown right away, without
     * waiting for the server callback, and nothing happens if no number has been sent yet.
     */
    override fun onResend() {
        codeReSent = true
        lastSent?.let {
            val encoded = Uri.encode(it, "UTF-8")
            val serverApi = OutOfTuneApplication.serverApi
            serverApi.getAuthCode(encoded) {
                EventReport.instance?.signupResendCode()
            }
            setError("Verification code has been sent to: $it", ErrorTypes.NEUTRAL)
        }
    }

    /**
     * System back does nothing; page navigation goes only through onBack.
     */
    override fun onBackPressed() {
        // Disabled
    }

    /**
     * From API 21 the number is formatted to E.164 with US as the default region, which can give
     * null. Older versions keep a leading + as typed or prefix +1 to the digits, e.g. "(555)
     * 123-4567" becomes "+15551234567".
     */
    private fun sendCode(phone: String) {

        val formatted = phone.let{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // format phone number to e164 format
                PhoneNumberUtils.formatNumberToE164(it, "US")
            } else if (it.startsWith("+")) {
                it
            } else {
                // If the user has entered an US number without the country code add it
                "+1${it.filter { it.isDigit() }}"
            }
        }

        // A null or empty result shows the invalid-number error without any verification request.
        if (formatted != null && formatted.isNotEmpty()) {
            lastSent = formatted
            // Passes a five-second timeout and this activity for the callbacks; lastSent is stored
            // before the request starts.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    formatted,
                    5,
                    TimeUnit.SECONDS,
                    this,
                    object: PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                        // When verification completes without a typed code, sign-in runs straight
                        // away while the pager may still be on page 1.
                        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                            logger.debug { "onVerificationCompleted" }
                            signIn(credential)
                        }

                        override fun onVerificationFailed(exception: FirebaseException?) {
                            logger.error(exception) { "Error authenticating co.belvazo.outoftune.rehearsal" }
                            showError(R.string.signup_error_invalid_phone_number)
                        }

                        // Stores the id and token, then moves to the code page.
                        override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                            logger.debug { "onCodeSent: $verificationId" }
                            this@SignupActivity.verificationId = verificationId
                            this@SignupActivity.token = token
                            signupPager.currentItem = 2
                        }

                        override fun onCodeAutoRetrievalTimeOut(verificationId: String?) {
                            logger.debug { "onCodeAutoRetrievalTimeOut" }
                        }
                    })
        } else {
            logger.error { "Invalid phone number $phone" }
            showError(R.string.signup_error_invalid_phone_number)
        }
    }

    /**
     * After a resend, the server validates the code against lastSent and returns a custom token,
     * and the sign-in then uses that token. Otherwise the code and verificationId form a phone
     * credential.
     */
    private fun verifyCode(code: String) {
        verificationId?.let {
            if (codeReSent) {
                lastSent?.let {
                    val serverApi = OutOfTuneApplication.serverApi
                    serverApi.validateAuthCode(it, code) {
                        // A true result means an error was handled, so the callback stops there.
                        if (showErrorIfNeeded(it, R.string.signup_error_wrong_code)) return@validateAuthCode
                        val userToken = it.get()
                        userToken?.let { signInWithCustomToken(userToken) }
                    }
                }
            } else {
                val credential = PhoneAuthProvider.getCredential(it, code)
                signIn(credential)
            }
        }
    }

    /**
     * On success the returned profile is stored, the event is reported and the game opens; on
     * error the user stays on the name page.
     */
    private fun updateUsername(username: String) {
        OutOfTuneApplication.serverApi.updateProfileName(username) {
            if (showErrorIfNeeded(it)) return@updateProfileName
            it.get()?.let {
                CurrentProfile.updateProfile(it)
            }
            EventReport.instance?.signupName()
            gotoActivity(GameActivity::class.java)
        }
    }

    /**
     * Blank codes are ignored, e.g. "  " trims to empty, and no request is sent.
     */
    override fun updateReferrerCode(dialog: ReferralDialog, code: String) {
        if(TextUtils.isEmpty(code.trim())) return
        OutOfTuneApplication.serverApi.updateReferrer(code) {
            if (showErrorIfNeeded(it, R.string.cant_find_referral)) return@updateReferrer
            dialog.success()
            EventReport.instance?.usedReferral("", code)
            it.get()?.let {
                CurrentProfile.updateProfile(it)
            }
        }
    }

    private fun signInWithCustomToken(token: String) {
        fbAuth?.signInWithCustomToken(token)?.addOnCompleteListener { task -> signInCallback(task)}
    }

    private fun signIn(credential: AuthCredential) {
        fbAuth?.signInWithCredential(credential)?.addOnCompleteListener { task -> signInCallback(task) }
    }

    /**
     * On success the event depends on the current page: 1 means verification completed without a
     * typed code, 2 means the code was typed. A known profile goes straight to onProfile;
     * otherwise updateGcmToken is called.
     */
    private fun signInCallback(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // This inner task shadows the sign-in task and holds the ID-token result.
            task.result!!.user.getIdToken(false).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    when (signupPager.currentItem) {
                        1 -> EventReport.instance?.signupPhone()
                        2 -> EventReport.instance?.signupCode()
                    }
                    CurrentProfile.profile?.let(::onProfile)
                            ?: run {
                                logger.info { "calling updateGcmToken from signInCallback" }
                                OutOfTuneApplication.updateGcmToken {}
                            }
                } else {
                    logger.warn(task.exception) { "getIdToken:failure" }
                    showError(R.string.signup_error_something_wrong)
                }
            }
        } else {
            // Failures other than invalid credentials show the generic message.
            if (task.exception is FirebaseAuthInvalidCredentialsException) {
                // An expired session gets its own message; every other invalid-credential error is
                // treated as a wrong code.
                if ((task.exception as FirebaseAuthInvalidCredentialsException).errorCode == "ERROR_SESSION_EXPIRED") {
                    showError(R.string.signup_error_expired)
                } else {
                    showError(R.string.signup_error_wrong_code)
                }
            } else {
                showError(R.string.signup_error_something_wrong)
            }
        }
    }

    /**
     * Acts only on pages 1 and 2. Profile updates made on the name page by updateUsername, or by a
     * referral, therefore do not navigate a second time. An empty name leads to page 3, and any
     * other name opens the game.
     */
    override fun onProfile(profile: UserProfile) {
        if (signupPager.currentItem == 2 || signupPager.currentItem == 1) {
            if (profile.name.isNullOrEmpty()) {
                signupPager.currentItem = 3
            } else {
                gotoActivity(GameActivity::class.java)
            }
        }
    }

    /**
     * Slides the banner down over 300 ms, holds it, then slides it back up starting at 4000 ms.
     * fillAfter keeps it in the raised final position, although it stays VISIBLE.
     */
    private fun showError(messageId: Int) {
        signupError.setText(messageId)
        signupError.visibility = View.VISIBLE

        // Negative, so the banner starts and ends 53dp above its laid-out position.
        val height = -TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 53f, resources.displayMetrics)
        val animSlideDown = TranslateAnimation(0f, 0f, height, 0f)
        animSlideDown.duration = 300
        val animSlideUp = TranslateAnimation(0f, 0f, 0f, height)
        animSlideUp.duration = 300
        animSlideUp.startOffset = 4000
        val set = AnimationSet(true)
        set.addAnimation(animSlideDown)
        set.addAnimation(animSlideUp)
        set.fillAfter = true

        signupError.startAnimation(set)
    }

    /**
     * A hidden part larger than a quarter of the root height is taken to be the keyboard. With a
     * root of 2000 px and a visible height of 1200, the difference of 800 exceeds 500, so the
     * pager gets 1200. A visible height of 1900 leaves a difference of only 100, so the pager gets
     * the full 2000.
     */
    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val rootView = signupPager.rootView
            val heightDifference = rootView.height - usableHeightNow

            if (heightDifference > rootView.height / 4) {
                // keyboard probably just became visible
                pagerLayoutParams?.height = rootView.height - heightDifference
            } else {
                // keyboard probably just became hidden
                pagerLayoutParams?.height = rootView.height
            }
            signupPager.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    /**
     * Height of the visible window frame, which excludes the area covered by system windows such
     * as the soft keyboard.
     */
    private fun computeUsableHeight(): Int {
        val r = Rect()
        signupPager.getWindowVisibleDisplayFrame(r)
        return r.bottom - r.top
    }
}
