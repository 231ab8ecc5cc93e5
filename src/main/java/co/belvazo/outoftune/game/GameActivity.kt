/*
 * Hosts the live game screen: it plays the airing's video on a SurfaceView, switches the fragment
 * container between standby and game, and serves the profile, referral, invite, comment and
 * cashout dialogs through their listener callbacks. Guide airings arrive through an Rx
 * subscription into updateGuide, which picks one airing. updateAiring then builds an
 * AiringViewModel whose state stream feeds AiringStateConsumer, and that consumer calls back into
 * playVideo, stopVideo, initStandby and initGame. Player events in ZixiEvents schedule delayed
 * replays and count connections for the stats report. Profile photos go through a permission
 * request, then the camera or gallery, then cropping, then a Base64 upload.
 */
package co.belvazo.outoftune.game

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.PointF
import android.media.MediaCodecList
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.util.Base64
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.TextView

import co.belvazo.outoftune.BuildConfig
import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.FTWActivity
import co.belvazo.outoftune.Guide
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.dialog.CashoutDialog
import co.belvazo.outoftune.dialog.CashoutEmailDialog
import co.belvazo.outoftune.dialog.CommentDialog
import co.belvazo.outoftune.dialog.InviteFriendsDialog
import co.belvazo.outoftune.dialog.LifelinesDialog
import co.belvazo.outoftune.dialog.NameDialog
import co.belvazo.outoftune.dialog.ProfileDialog
import co.belvazo.outoftune.dialog.ReferralDialog
import co.belvazo.outoftune.server.AiringInfo
import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.server.VideoStream
import co.belvazo.outoftune.signup.SignupActivity
import co.belvazo.outoftune.util.EventReport
import co.belvazo.outoftune.util.TimeUtils
import co.belvazo.outoftune.util.setVisi

import com.github.michaelbull.result.get
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.victor.loading.rotate.RotateLoading
import com.velnorel.playersdk.ZixiPlayer
import com.velnorel.playersdk.ZixiPlayerEvents
import com.velnorel.playersdk.ZixiPlayerSdk

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer

import kotlin.concurrent.timer

import mu.KotlinLogging

const val MAX_VIDEO_RETRY_DELAY = 6400L

/**
 * Starting value of backoff.
 */
const val MIN_VIDEO_RETRY_DELAY = 50L

class GameActivity : FTWActivity(), StandbyFragment.Listener, GameFragment.Listener, ProfileDialog.Listener, ReferralDialog.Listener, NameDialog.Listener, InviteFriendsDialog.Listener, CurrentProfile.Listener, LifelinesDialog.Listener, CashoutDialog.Listener, CashoutEmailDialog.Listener, CommentDialog.Listener {
    /**
     * Both comment callbacks go only to the game fragment, so they are dropped while standby is
     * showing and gameFragment is null.
     */
    override fun updateComment(text: String) {
        gameFragment?.updateComment(text)
    }

    override fun postComment(text: String) {
        gameFragment?.sendComment(text)
    }

    override fun openLifelinesHelp() {
        // Requires a chosen airing: airing?.gid!! throws NullPointerException before the dialog
        // opens if none is set. The dialog reference is kept so getInviteText can deliver text to
        // it.
        EventReport.instance?.invite(airing?.gid!!, EventReport.InviteFriendsFrom.INFO)
        lifelinesDialog = LifelinesDialog.show(fragmentManager)
    }

    override fun openReferralDialog() {
        ReferralDialog.show(fragmentManager)
    }

    override fun reloadProfile() {
        CurrentProfile.reloadProfile()
    }

    /**
     * Internal because AiringStateConsumer logs through it as well.
     */
    internal val logger = KotlinLogging.logger("oot.${GameActivity::class.java.simpleName}")
    private var standbyFragment: StandbyFragment? = null
    private var gameFragment: GameFragment? = null

    /**
     * Replaced on every airing change in updateAiring, and stopped and cleared in onDestroy.
     * initStandby and initGame dereference it with !!, so they need it set.
     */
    internal var airingViewModel: AiringViewModel? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Holds only the subscription to the current view model's state. updateAiring disposes it and
     * creates a new bag, because a disposed CompositeDisposable disposes anything added to it
     * afterwards straight away.
     */
    private var disposeBag = CompositeDisposable()
    /**
     * Holds the guide subscription for the whole life of the activity, from onCreate to onDestroy.
     */
    private var guideDisposeBag = CompositeDisposable()

    private var inviteFriendsDialog: InviteFriendsDialog? = null
    private var lifelinesDialog: LifelinesDialog? = null

    internal var airing: AiringInfo? = null

    internal var player: ZixiPlayer? = null
    private var zixiEvents: ZixiEvents? = null

    /**
     * videoTimer is cancelled and cleared in stopVideo. videoDebugTimer exists only while the
     * debug overlay is visible.
     */
    internal var videoTimer: Timer? = null
    internal var videoDebugTimer: Timer? = null

    private var backoff = MIN_VIDEO_RETRY_DELAY

    /**
     * Tap timing state for the hidden debug overlay; see the surface click listener.
     */
    internal var lastClick = 0L
    internal var clickCount = 0
    /**
     * Cleared by stopVideo. onDisconnected schedules a replay only while this is non-null, and
     * updateVideoStats reports it.
     */
    internal var videoEdge: String? = null

    /**
     * Set by openCameraIntent before the camera starts and read when the camera result arrives. It
     * is cleared only after a successful crop.
     */
    private var currentPhotoUri: Uri? = null
    private var cashoutDialog: CashoutDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CurrentProfile.addListener(this)
        setContentView(R.layout.activity_game)

        // Points the player at the current surface holder whenever the surface is created or
        // changed, and releases it through surfaceTeardown when the surface is destroyed.
        findViewById<SurfaceView>(R.id.gameSurfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
                player?.setSurface(holder)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder?) {
                player?.surfaceTeardown()
            }

            override fun surfaceCreated(holder: SurfaceHolder?) {
                player?.setSurface(holder)
            }
        })

        zixiEvents = ZixiEvents()
        player = ZixiPlayerSdk.newPlayer(zixiEvents, Handler())
        // Automatic reconnect is off, so recovery comes only from the delayed ReplayVideo posts in
        // ZixiEvents.
        player?.setAutoReconnect(false)
        player?.setSurface(findViewById<SurfaceView>(R.id.gameSurfaceView).holder)

        findViewById<SurfaceView>(R.id.gameSurfaceView).setOnClickListener { _ ->
            val curTime = TimeUtils.now()
            logger.warn("Clicked")
            // A tap within 250 ms of the previous one raises the count; a slower tap resets it to
            // 0. Four quick taps give the counts 0, 1, 2, 3, and only the fourth tap passes the >
            // 2 check.
            if (curTime < lastClick + 250) {
                ++clickCount
            } else {
                clickCount = 0
            }
            if (clickCount > 2) {
                findViewById<TextView>(R.id.videoDebug).setVisi(true)
                if (videoDebugTimer == null) {
                    // Daemon timer with no initial delay and a 1000 ms period. It refreshes the
                    // overlay on the UI thread. It is created only when none exists, so further
                    // gestures do not stack timers.
                    videoDebugTimer = timer("VideoDebugTimer", true, 0, 1000) {
                        runOnUiThread {
                            updateVideoDebug()
                        }
                    }
                }
                clickCount = 0
            }
            lastClick = curTime
        }

        findViewById<TextView>(R.id.videoDebug).setOnClickListener {
            // Tapping the overlay hides it and drops the timer, so the next gesture starts a fresh
            // one.
            findViewById<TextView>(R.id.videoDebug).setVisi(false)
            videoDebugTimer?.cancel()
            videoDebugTimer = null
        }

        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        Guide.airings.asObservable().subscribe {
            updateGuide(it)
        }.addTo(guideDisposeBag)

        // First guide fetch; the result is handled by ConnectionCheckCallback.
        Guide.refresh(ConnectionCheckCallback(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        when (requestCode) {
            // The camera has written to currentPhotoUri, so that file goes to the cropper with an
            // oval shape and a fixed aspect ratio. If the URI was lost, only an error is logged.
            CAMERA_PIC_REQUEST -> {
                currentPhotoUri?.also {
                    CropImage.activity(currentPhotoUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setCropShape(CropImageView.CropShape.OVAL)
                            .setFixAspectRatio(true)
                            .start(this)
                } ?: run {
                    logger.error { "No photo to crop" }
                }
            }
            CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE -> {
                // The picked image goes to the same oval, fixed-ratio crop as a camera photo.
                CropImage.activity(CropImage.getPickImageResultUri(this, resultData))
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .setFixAspectRatio(true)
                        .start(this)
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(resultData)
                // On a successful crop, the cropped file is opened and uploaded. A crop error is
                // only logged, and any other result code does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = result.uri
                    val inputStream = contentResolver.openInputStream(resultUri)
                    updateImage(inputStream, -1)
                    currentPhotoUri = null
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    logger.error { "Image crop failed" }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        when (requestCode) {
            CAMERA_PIC_REQUEST -> {
                // Counts as granted only when the results array is non-empty and its first entry
                // is PERMISSION_GRANTED. An empty array, as for an interrupted request, is treated
                // as a denial.
                if ((grantResults?.size ?: 0) > 0
                        && grantResults != null
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    openCameraIntent()
                } else {
                    logger.error { "Camera permission denied" }
                }
            }
            GALLERY_REQUEST -> {
                if ((grantResults?.size ?: 0) > 0 && grantResults != null && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGalleryIntent()
                } else {
                    logger.error { "Gallery permission denied" }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back while an airing runs reconnects the video with fromResume set. Otherwise
        // only the prod and rehearsal flavors refresh the guide.
        if (airingViewModel?.isAiring() == true) {
            playVideo(true)
        } else {
            if (BuildConfig.FLAVOR == "prod" || BuildConfig.FLAVOR == "rehearsal") {
                Guide.refresh()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Video stops on every pause; onResume restarts it only during an airing.
        stopVideo()
    }

    override fun sendAppClosedEvent() {
        airingViewModel?.let {
            // Reports the close together with the current question and elimination state. Nothing
            // is sent if no view model exists yet.
            EventReport.instance?.appClose(it.airid, it.gid, it.currentQuestion, it.eliminated)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is stopped before the bags are disposed, which ends both the state and
        // guide subscriptions.
        airingViewModel?.stop()
        airingViewModel = null
        disposeBag.dispose()
        guideDisposeBag.dispose()
        CurrentProfile.removeListener(this)
    }

    // The player reports -1073741824 when it has no valid PTS
    private fun getVideoPts(): Long? = player?.currentPTS90Khz?.let { pts ->
        if (pts != -1073741824L) {
            pts
        } else {
            null
        }
    }

    /**
     * An error is shown by showErrorIfNeeded and ends the callback. When both text and link are
     * present, they are passed to whichever of the two dialogs is open.
     */
    override fun getInviteText() {
        OutOfTuneApplication.serverApi.getInviteText { result ->
            if (showErrorIfNeeded(result)) {
                return@getInviteText
            }
            val message = result.get()?.text
            val link = result.get()?.link
            if (message != null && link != null) {
                inviteFriendsDialog?.receiveInviteText(message, link)
                lifelinesDialog?.receiveInviteText(message, link)
            }
        }
    }

    override fun setCashoutEmail(email: String) {
        cashoutDialog?.setCashoutEmail(email)
    }

    override fun invite(from: EventReport.InviteFriendsFrom) {
        // Same precondition as openLifelinesHelp: an airing must be set or the !! throws.
        EventReport.instance?.invite(airing?.gid!!, from)
        inviteFriendsDialog = InviteFriendsDialog.show(fragmentManager)
    }

    override fun changeUserName() {
        // Prefills the dialog with the current name, or an empty name when no profile is loaded.
        val name = CurrentProfile.profile?.name ?: ""
        NameDialog.show(fragmentManager, name)
    }

    override fun addReferrerCode() {
        ReferralDialog.show(fragmentManager)
    }

    override fun openGallery() {
        // Only asks for the permission. The gallery opens from onRequestPermissionsResult under
        // GALLERY_REQUEST once the permission is granted.
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            GALLERY_REQUEST)
    }

    private fun openGalleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Uses the cropper's request code so the result lands in the PICK_IMAGE_CHOOSER branch of
        // onActivityResult.
        startActivityForResult(intent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE)
    }

    override fun takePhoto() {
        // Only asks for the permission. openCameraIntent runs from onRequestPermissionsResult
        // under CAMERA_PIC_REQUEST once it is granted.
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PIC_REQUEST)
    }

    private fun openCameraIntent() {
        // The file name is a yyyyMMdd_HHmmss timestamp prefix plus the unique suffix that
        // createTempFile adds. If getExternalFilesDir returns null, createTempFile falls back to
        // the default temp directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,
            ".jpg",
            storageDir
        )

        // Stored so the CAMERA_PIC_REQUEST branch of onActivityResult can hand the same file to
        // the cropper.
        currentPhotoUri = FileProvider.getUriForFile(
            this,
            "co.belvazo.outoftune.rehearsal.fileprovider",
            image
        )

        val imageCaptureIntent = CropImage.getCameraIntent(this, currentPhotoUri)
        // EXTRA_OUTPUT makes the camera write the full image to that URI.
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
        startActivityForResult(imageCaptureIntent, CAMERA_PIC_REQUEST)
    }

    @Throws(IOException::class)
    private fun updateImage(stream: InputStream, size: Int) {
        // Reads the whole image into memory and encodes it as one line without breaks. The server
        // reply goes to UpdateImageProfileHandler.
        val encodedImage = Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP)

        OutOfTuneApplication.serverApi.updateProfileImage(encodedImage, UpdateImageProfileHandler)
    }

    override fun removePhoto() {
        OutOfTuneApplication.serverApi.updateProfileImage("", RemovePhotoCallback)
    }

    override fun updateReferrerCode(dialog: ReferralDialog, code: String) {
        // Blank or whitespace-only codes, such as "  ", return without a request.
        if (TextUtils.isEmpty(code.trim())) {
            return
        }
        OutOfTuneApplication.serverApi.updateReferrer(code) { result ->
            if (showErrorIfNeeded(result, R.string.cant_find_referral)) {
                return@updateReferrer
            }
            dialog.success()
            EventReport.instance?.usedReferral(airing?.gid!!, code)
            result.get()?.let {
                CurrentProfile.updateProfile(it)
            }
        }
    }

    override fun updateName(dialog: NameDialog, name: String) {
        OutOfTuneApplication.serverApi.updateProfileName(name) { result ->
            if (showErrorIfNeeded(result)) {
                return@updateProfileName
            }
            result.get()?.let {
                CurrentProfile.updateProfile(it)
            }
        }
    }

    override fun logout() {
        // Signs out of fbAuth when present, clears the app session, then moves to signup.
        fbAuth?.signOut()
        (application as OutOfTuneApplication).logout()
        gotoActivity(SignupActivity::class.java)
    }

    override fun onProfile(profile: UserProfile) {

    }

    override fun onUserImage(userImage: Bitmap, loading: Boolean) {

    }

    override fun openCashout() {
        cashoutDialog = CashoutDialog.show(fragmentManager)
    }

    override fun cashout(email: String, amount: Int) {
        OutOfTuneApplication.serverApi.cashout(email) { result ->
            cashoutDialog?.cashoutCallback()
            if (showErrorIfNeeded(result)) {
                return@cashout
            }
            // On success, reports the amount and reloads the profile.
            EventReport.instance?.cashout(amount)
            reloadProfile()
        }
    }

    private fun updateGuide(airings: List<AiringInfo>?) {
        // An empty list keeps the current airing. A null list gets through, but sorted is then
        // null and nothing is chosen.
        if (airings?.isEmpty() == true) {
            return
        }
        logger.debug("In updateGuide with $airings")
        val sorted = airings?.sortedWith(StartTimeComparator())
        // Parsed as (size ?: 0) > 1, so only the dev flavor with two or more airings shows a
        // picker.
        if (BuildConfig.FLAVOR == "dev" && sorted?.size ?: 0 > 1) {
            // Show picker
            sorted?.let { airings ->
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select airing")
                // Each entry is labelled with its title, or its airid when there is no title.
                // Tapping an entry selects that airing.
                builder.setItems(airings.map { it.title ?: it.airid }.toTypedArray()) { _, index ->
                    updateAiring(airings[index])
                }
                val dialog = builder.create()
                // FLAG_NOT_FOCUSABLE keeps the picker from taking input focus from the activity
                // window.
                dialog.window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                dialog.show()
            }
        } else {
            sorted?.let {
                if (it.isNotEmpty()) {
                    // Earliest start wins: airings starting at 100 and 50 sort to [50, 100], so
                    // the one at 50 is used.
                    updateAiring(it[0])
                }
            }
        }
    }

    private fun updateAiring(airing: AiringInfo) {
        // Acts only on a new airid or a flipped running flag. The same airid going from not
        // running to running still rebuilds everything, while an identical airing is ignored.
        if (airing.airid != this.airing?.airid
            || airing.isRunning != this.airing?.isRunning
        ) {
            this.airing = airing
            // The old model is stopped and its subscription disposed before the swap, so its
            // states no longer reach AiringStateConsumer.
            airingViewModel?.stop()
            disposeBag.dispose()
            disposeBag = CompositeDisposable()
            // Video follows the running flag right away, before the new model emits any state.
            if (airing.isRunning) {
                playVideo()
            } else {
                stopVideo()
            }
            // The getVideoPts reference lets the model read the current PTS on demand, and it
            // yields null when the player has none.
            airingViewModel = AiringViewModel(airing, this::getVideoPts)
            // Subscribing before start() attaches the consumer before the model begins running.
            airingViewModel!!.state.asObservable().subscribe(AiringStateConsumer(this)).addTo(disposeBag)
            airingViewModel?.start()
        } else {
            logger.info("Update to same airing. Nothing to do.")
        }
    }

    internal fun initStandby() {
        logger.debug("Going into Standby: gameFragment=$gameFragment, standbyFragment=$standbyFragment")
        // Runs on the UI thread. It always installs a new standby fragment, even if one is
        // showing, and cleans up and drops any game fragment.
        runOnUiThread {
            gameFragment?.cleanup()
            standbyFragment = StandbyFragment.newInstance(airingViewModel!!)
            val transaction = fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, standbyFragment)
            // commitAllowingStateLoss lets the swap go through after onSaveInstanceState instead
            // of throwing.
            transaction.commitAllowingStateLoss()
            gameFragment = null
        }
    }

    internal fun initGame() {
        logger.debug("Going into Game: gameFragment=$gameFragment, standbyFragment=$standbyFragment")
        runOnUiThread {
            // Repeated game states keep the existing game fragment instead of rebuilding it.
            if (gameFragment == null) {
                standbyFragment?.cleanup()
                gameFragment = GameFragment.newInstance(airingViewModel!!)
                val transaction = fragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, gameFragment)
                transaction.commitAllowingStateLoss()
                standbyFragment = null
            }
        }
    }

    fun playVideo(fromResume: Boolean = false) {
        runOnUiThread(PlayVideoRunnable(this, fromResume))
    }

    /**
     * Set on each onConnected callback.
     */
    private var lastConnect: Long = 0

    internal fun stopVideo() {
        runOnUiThread {
            // Cleared before disconnecting so the resulting onDisconnected schedules no replay.
            videoEdge = null
            player?.disconnect()
            findViewById<SurfaceView>(R.id.gameSurfaceView)?.holder?.setFormat(PixelFormat.TRANSPARENT)
            findViewById<SurfaceView>(R.id.gameSurfaceView)?.holder?.setFormat(PixelFormat.OPAQUE)
            videoTimer?.cancel()
            videoTimer = null
        }
    }

    /**
     * Maps codec to URL; for duplicate codecs, the later entry wins. HEVC is used only when the
     * codec check passes and an "hevc" stream exists. Otherwise "h264" is used, or failing that
     * the first stream's URL, so a list with no h264 entry must not be empty.
     */
    internal fun chooseVideoURL(streams: List<VideoStream>): String =
            streams.map { it.codec to it.url }.toMap().let {
                val canRunHevc = (0 until MediaCodecList.getCodecCount())
                        .map { index -> MediaCodecList.getCodecInfoAt(index) }
                        .filter { info -> info.isEncoder }
                        .filter { info -> info.supportedTypes.contains(HEVC_MIME) }
                        .isNotEmpty()
                if (canRunHevc && it.containsKey(HEVC)) {
                    it[HEVC]!!
                } else {
                    it[H264] ?: streams[0].url
                }
            }

    /**
     * Counts connects, disconnects and reconnects for updateVideoStats. Reconnects are counted on
     * both reconnecting and reconnected. Three handlers post ReplayVideo after 3000 ms on the
     * activity handler.
     */
    inner class ZixiEvents : ZixiPlayerEvents {
        private val logger = KotlinLogging.logger("oot.ZixiPlayerEvents")
        val activity = this@GameActivity
        var connects = 0
        var disconnects = 0
        var reconnects = 0

        override fun onStreamBitrateChanged(bitrate: Int, bitrates: IntArray?, selected: Int) {
            logger.info { "Stream bitrate changed: $bitrate ${bitrates?.contentToString()} $selected" }
        }

        override fun onFailedToConnect(url: String?, errorCode: Int) {
            logger.info { "Failed to connect: $url $errorCode" }
            // Clears the spinner flag and retries after 3000 ms.
            rotator = false
            handler.postDelayed(ReplayVideo(this), 3000)
        }

        override fun onPlaybackStarted() {
            logger.info { "Playback started" }
            // rotator lives in the companion object, so the spinner stops only once per start.
            if (rotator) {
                findViewById<RotateLoading>(R.id.rotateLoading).stop()
                rotator = false
            }
        }

        override fun onVideoFormatChanged(format: String?, width: Int, height: Int) {
            logger.info { "Video format changed: $format $width $height" }
        }

        override fun onAudioFormatChanged(format: String?, channels: Int, sampleRate: Int) {
            logger.info { "Audio format changed: $format $channels $sampleRate" }
        }

        override fun onStreamAspectRatioChanged(aspectRatio: Float) {
            logger.info { "Stream aspect ratio changed: $aspectRatio" }
        }

        override fun onConnecting() {
            logger.info { "Connecting" }
        }

        override fun onSourceDisconnected() {
            logger.info { "Source disconnected" }
        }

        override fun onReconnected() {
            logger.info { "Reconnected" }
            reconnects++
        }

        override fun onConnected(url: String?) {
            logger.info { "Connected: $url" }
            connects++
            lastConnect = TimeUtils.now()
        }

        override fun onSourceConnected() {
            logger.info { "Source connected" }
        }

        override fun onDisconnected() {
            logger.info { "Disconnected" }
            disconnects++
            if (videoEdge != null) {
                handler.postDelayed(ReplayVideo(this), 3000)
            }
        }

        override fun onReconnecting() {
            logger.info { "Reconnecting" }
            reconnects++
            if (!rotator) {
                findViewById<RotateLoading>(R.id.rotateLoading).start()
                rotator = true
            }
            handler.postDelayed(ReplayVideo(this), 3000)
        }
    }

    internal fun updateVideoDebug() {
        // When the player or its session info is missing, each of those values is formatted as
        // null.
        val sessionInfo = player?.sessionInfo
        findViewById<TextView>(R.id.videoDebug).text = resources.getString(R.string.video_debug,
                uid,
                TimeUtils.logDateFormat.format(Date()),
                player?.currentPTS90Khz,
                player?.currentBitrate(),
                sessionInfo?.videoQueueSize,
                sessionInfo?.audioQueueSize,
                sessionInfo?.audioPlaybackQueueSize,
                sessionInfo?.audioPlaybackQueueSizeMin,
                sessionInfo?.audioPlaybackQueueSizeMax,
                sessionInfo?.networkBitrate,
                sessionInfo?.unrecoveredPackets,
                sessionInfo?.droppedPackets,
                sessionInfo?.streamBitratesSwitch,
                sessionInfo?.audioPlayrateFactor,
                sessionInfo?.jitter,
                sessionInfo?.rtt,
                sessionInfo?.videoDecoderSession?.packetConsumed,
                sessionInfo?.videoDecoderSession?.bytesConsumed,
                sessionInfo?.videoDecoderSession?.framesDecoded,
                sessionInfo?.videoDecoderSession?.framesPresented,
                sessionInfo?.videoDecoderSession?.framesDropped,
                sessionInfo?.videoDecoderSession?.presentedFps?.fps(),
                sessionInfo?.videoDecoderSession?.decodedFps?.fps(),
                sessionInfo?.audioDecoderSession?.packetConsumed,
                sessionInfo?.audioDecoderSession?.bytesConsumed,
                sessionInfo?.audioDecoderSession?.framesDecoded,
                sessionInfo?.audioDecoderSession?.framesPresented,
                sessionInfo?.audioDecoderSession?.framesDropped,
                sessionInfo?.audioDecoderSession?.presentedFps?.fps(),
                sessionInfo?.audioDecoderSession?.decodedFps?.fps())
    }

    internal fun updateVideoStats() {
        player?.let { player ->
            val connectionString = when (connectivityManager?.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_ETHERNET -> "Ethernet"
                ConnectivityManager.TYPE_WIFI -> "WiFi"
                ConnectivityManager.TYPE_MOBILE -> "Cellular"
                null -> "Unknown"
                else -> "Other"
            }
            // The report is sent only when the player has session info.
            player.sessionInfo?.let { info ->
                EventReport.instance?.videoStats(airing?.gid,
                        airing?.airid,
                        uid,
                        videoEdge,
                        zixiEvents?.connects,
                        zixiEvents?.disconnects,
                        player.currentBitrate(),
                        info,
                        connectionString)
            }
        }
    }

    private var dragStart: PointF? = null
    private var dragging = false

    /**
     * Tracks a drag as an offset from the press point and feeds it to the game fragment.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new press while a drag is still open, with no UP seen, first closes the
                    // old drag.
                    if (dragStart != null) {
                        gameFragment?.stopDrag(PointF(it.x - (dragStart?.x ?: 0f),
                                it.y - (dragStart?.y ?: 0f)))
                    }
                    dragStart = PointF(it.x, it.y)
                }
                MotionEvent.ACTION_MOVE -> {
                    val pos = PointF(it.x - (dragStart?.x ?: 0f), it.y - (dragStart?.y ?: 0f))
                    // Drag starts past 10 px. From a press at (100,100), a move to (106,108) gives
                    // length 10, so no drag yet; (107,108) gives about 10.63, so the drag starts.
                    if (!dragging && pos.length() > 10) {
                        dragging = true
                        gameFragment?.startDrag(pos)
                    }
                    if (dragging) {
                        gameFragment?.updateDrag(pos)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    gameFragment?.stopDrag(PointF(it.x - (dragStart?.x ?: 0f),
                            it.y - (dragStart?.y ?: 0f)))
                    dragStart = null
                    dragging = false
                }
            }
        }
        // The event is always passed on, so normal touch handling still runs.
        return super.dispatchTouchEvent(event)
    }

    companion object {
        /**
         * Request codes that route permission and activity results to the camera and gallery
         * branches.
         */
        private const val CAMERA_PIC_REQUEST = 5001
        private const val GALLERY_REQUEST = 5002

        /**
         * Keys compared against VideoStream.codec in chooseVideoURL; HEVC_MIME is the type looked
         * for in the codec list.
         */
        private const val HEVC = "hevc"
        private const val H264 = "h264"
        private const val HEVC_MIME = "video/hevc"

        /**
         * 0 in the dev flavor, 2000 in all others.
         */
        val VIDEO_LATENCY = if (BuildConfig.FLAVOR == "dev") {
            0L
        } else {
            2000L
        }

        /**
         * Whether the loading spinner is running. It is shared by every instance because it lives
         * in the companion object.
         */
        var rotator = false
    }
}
