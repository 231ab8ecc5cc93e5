/*
 * Sends app, signup and gameplay events to Firebase Analytics through a single shared EventReport
 * that the companion creates in setInstance and hands out from getInstance, which returns null
 * until then. The install, open and signup events fetch the advertising ID on a new background
 * thread. If that lookup fails in any way, they still log the event without the ID. The gameplay
 * events build their Bundle on the calling thread and tag it with the current FirebaseAuth uid
 * plus whatever air and game identifiers the caller passes. Event names and parameter keys are
 * fixed strings, so the analytics side sees the same keys on every call.
 */
package co.belvazo.outoftune.util

import android.content.Context
import android.os.Build
import android.os.Bundle

import co.belvazo.outoftune.OutOfTuneApplication

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.velnorel.playersdk.ZixiPlayerSessionStatistics

/**
 * The constructor context is not stored as a property, so it is used only in init to get
 * FirebaseAnalytics. Inside the methods, the name context refers to the companion's context.
 */
class EventReport(context: Context) {

    /**
     * The value string, not the enum name, is what invite sends as the "from" parameter.
     */
    enum class InviteFriendsFrom(val value:String) {
        STANDBY("standby"), GAME("game"), LOST_NO_COINS("lost_no_coins"), INFO("info")
    }

    companion object {
        /**
         * Only setInstance writes this, so it stays null until setInstance has run once.
         */
        internal var instance:EventReport?=null
            private set
        /**
         * Starts as the application context, and the first setInstance call replaces it. The
         * advertising ID lookups in the instance methods read it.
         */
        private var context= OutOfTuneApplication.appContext
        /**
         * Only the first call does anything. Later calls leave both the instance and the context
         * unchanged, even when given a different context.
         */
        fun setInstance(context: Context) {
            if (instance==null) {
                instance= EventReport(context)
                this.context=context
            }
        }
        fun getInstance():EventReport? {
            return instance
        }
    }

    /**
     * These strings are the Firebase event names. Changing one starts a new event series in the
     * analytics data.
     */
    private val EVENT_OPEN= "app_open"
    private val EVENT_INSTALL= "install"
    private val EVENT_SIGNUP_PHONE="signup_phone"
    private val EVENT_SIGNUP_CODE="signup_code"
    private val EVENT_SIGNUP_RESEND_CODE="signup_resend_code"
    private val EVENT_SIGNUP_NAME="signup_name"
    private val EVENT_JOIN_GAME="game_join"
    private val EVENT_COMMENT="post_comment"
    private val EVENT_ANSWER="answer"
    private val EVENT_WIN="win"
    private val EVENT_EXTRA_LIFE="extra_life_used"
    private val EVENT_50_50="fifty_fifty_used"
    private val EVENT_SKIP="skip_used"
    private val EVENT_FRIENDS_INVITED="friends_invited"
    private val EVENT_REFERRAL="used_referral"
    private val EVENT_CASHOUT="cashout"
    private val EVENT_INSTAGRAM="instagram_tapped"
    private val EVENT_CLOSE="app_close"
    private val EVENT_VIDEO_STATS="video_stats"

    private var mFirebaseAnalytics:FirebaseAnalytics?= null
    /**
     * Overwritten by each successful advertising ID lookup. Each lookup then reads it back on the
     * same thread to build its Bundle.
     */
    private var adId:String=""
    /**
     * Computed once in init from Build, so every install event carries the same device name.
     */
    private var name:String
    /**
     * The uid is read again at each event, so a sign-in after construction shows up in later
     * events.
     */
    var fbAuth:FirebaseAuth?= null

    init {
        mFirebaseAnalytics= FirebaseAnalytics.getInstance(context)

        name= getDeviceName()
        fbAuth= FirebaseAuth.getInstance()
    }

    /**
     * When a user is signed in, the event is logged at once with the uid. Otherwise it goes the
     * slower way through the advertising ID, and no uid is sent.
     */
    fun appOpen() {
        if (fbAuth?.uid!=null) {
            val params=Bundle()
            params.putString("uid",fbAuth?.uid)
            mFirebaseAnalytics?.logEvent(EVENT_OPEN, params)
        } else {
            // Getting the advertising ID blocks, and Play services does not allow the call on the
            // main thread, so it runs on a new thread.
            Thread(Runnable {
                try {
                    val adIdResult = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // A null result makes the !! throw. The catch below handles that like any
                    // other failure and logs the event with an empty Bundle, so the open is still
                    // counted.
                    adId = adIdResult!!.id
                    val params=Bundle()
                    params.putString("item_id",adId)
                    mFirebaseAnalytics?.logEvent(EVENT_OPEN, params)
                } catch (e: Exception) {
                    mFirebaseAnalytics?.logEvent(EVENT_OPEN,Bundle())
                }
            }).start()
        }
    }

    /**
     * Unlike the other ID-based events, the fallback here still sends item_name, so installs keep
     * the device name even without an advertising ID.
     */
    fun appInstall() {
        Thread(Runnable {
            try {
                val adIdResult= AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId=adIdResult!!.id
                val params=Bundle()
                params.putString("item_id",adId)
                params.putString("item_name",name)
                mFirebaseAnalytics?.logEvent(EVENT_INSTALL,params)
            } catch (e: Exception) {
                val params=Bundle()
                params.putString("item_name",name)
                mFirebaseAnalytics?.logEvent(EVENT_INSTALL,params)
            }
        }).start()
    }

    /**
     * The three signup steps share one pattern: each does a separate ID lookup on its own thread.
     * The order in which the events arrive therefore depends on thread timing, not on the order of
     * the calls.
     */
    fun signupPhone() {
        Thread(Runnable {
            try {
                val adIdResult= AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId=adIdResult!!.id
                val params=Bundle()
                params.putString("item_id",adId)
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_PHONE,params)
            } catch (e: Exception) {
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_PHONE,Bundle())
            }
        }).start()
    }

    fun signupCode() {
        Thread(Runnable {
            try {
                val adIdResult= AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId=adIdResult!!.id
                val params=Bundle()
                params.putString("item_id",adId)
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_CODE,params)
            } catch (e: Exception) {
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_CODE,Bundle())
            }
        }).start()
    }

    fun signupResendCode() {
        Thread(Runnable {
            try {
                val adIdResult= AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId=adIdResult!!.id
                val params=Bundle()
                params.putString("item_id",adId)
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_RESEND_CODE,params)
            } catch (e: Exception) {
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_RESEND_CODE,Bundle())
            }
        }).start()
    }

    fun signupName() {
        Thread(Runnable {
            try {
                val adIdResult= AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId=adIdResult!!.id
                val params=Bundle()
                params.putString("item_id",adId)
                // The uid is sent only when the ID lookup succeeds. The fallback Bundle carries
                // neither the uid nor the ID.
                params.putString("uid",fbAuth?.uid)
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_NAME,params)
            } catch (e: Exception) {
                mFirebaseAnalytics?.logEvent(EVENT_SIGNUP_NAME,Bundle())
            }
        }).start()
    }

    /**
     * Logged on the calling thread. If no one is signed in, uid is put as null rather than left
     * out.
     */
    fun gameJoin(airId:String,gameId:String,question:Int) {
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putInt("question",question)
        mFirebaseAnalytics?.logEvent(EVENT_JOIN_GAME,params)
    }


    fun comment(airId:String,gameId:String){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        mFirebaseAnalytics?.logEvent(EVENT_COMMENT,params)
    }

    fun answer(airId:String,gameId:String,question:Int,correct:Boolean,lifelineUsed:String,eliminated:Boolean){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putInt("question",question)
        // Booleans are sent as Int through .int, since the params here carry strings and
        // numbers only.
        params.putInt("correct",correct.int)
        params.putString("lifeline",lifelineUsed)
        params.putInt("eliminated",eliminated.int)
        mFirebaseAnalytics?.logEvent(EVENT_ANSWER,params)
    }

    fun win(airId:String,gameId:String,prize:String) {
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putString("prize",prize)
        mFirebaseAnalytics?.logEvent(EVENT_WIN,params)
    }

    fun skipUsed(airId:String,gameId:String,question:Int) {
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putInt("question",question)
        mFirebaseAnalytics?.logEvent(EVENT_SKIP,params)
    }

    fun fiftyFiftyUsed(airId:String,gameId:String,question:Int){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putInt("question",question)
        mFirebaseAnalytics?.logEvent(EVENT_50_50,params)
    }

    fun extraLifeUsed(airId:String,gameId:String,question:Int){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putInt("question",question)
        mFirebaseAnalytics?.logEvent(EVENT_EXTRA_LIFE,params)
    }

    /**
     * The invite event carries no air ID, only the game and the place in the app it came from.
     */
    fun invite(gameId:String,from: InviteFriendsFrom) {
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("gid",gameId)
        params.putString("from",from.value)
        mFirebaseAnalytics?.logEvent(EVENT_FRIENDS_INVITED,params)
    }

    fun instagramLinkTapped(gameId:String){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("gid",gameId)
        mFirebaseAnalytics?.logEvent(EVENT_INSTAGRAM,params)
    }

    fun usedReferral(gameId:String,code:String){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("gid",gameId)
        params.putString("code",code)
        mFirebaseAnalytics?.logEvent(EVENT_REFERRAL,params)
    }

    /**
     * Nulls are replaced, not left out. For example, appClose("a", "g", null, null) still sends
     * question=0 and eliminated as the Int for false, so a close with no question can't be told
     * apart from one at question 0.
     */
    fun appClose(airId:String,gameId:String,question:Int?,eliminated:Boolean?){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putString("airid",airId)
        params.putString("gid",gameId)
        params.putInt("question",question ?:0)
        params.putInt("eliminated",(eliminated ?:false).int)
        mFirebaseAnalytics?.logEvent(EVENT_CLOSE,params)
    }


    fun cashout(amount:Int){
        val params=Bundle()
        params.putString("uid",fbAuth?.uid)
        params.putInt("amount",amount)
        mFirebaseAnalytics?.logEvent(EVENT_CASHOUT,params)
    }

    /**
     * Unlike the other events, uid comes from the caller and not from fbAuth. Each nullable
     * argument is left out of the Bundle when null instead of being replaced by a default.
     */
    fun videoStats(gid:String?,airid:String?,uid:String?,edge:String?, connections:Int?,connectionFailures:Int?,bitrate:Int,sessionInfo: ZixiPlayerSessionStatistics,inetConn:String){
        val params=Bundle()
        if (gid!=null) params.putString("gid",gid)
        if (airid!=null) params.putString("airid",airid)
        if (uid!=null) params.putString("uid",uid)
        if (edge!=null) params.putString("edge",edge)
        if (connections!=null) params.putInt("conns",connections)
        if (connectionFailures!=null) params.putInt("conn_fails",connectionFailures)
        params.putString("inet_conn",inetConn)
        params.putInt("bitrate",bitrate)
        // From here on, the values are copied straight from the player's session statistics,
        // keeping their Long, Float or Int types under short keys.
        params.putLong("network_bitrate",sessionInfo.networkBitrate)
        params.putLong("not_recovered",sessionInfo.unrecoveredPackets)
        params.putLong("dropped",sessionInfo.droppedPackets)
        params.putLong("switches",sessionInfo.streamBitratesSwitch)
        params.putLong("v_recv",sessionInfo.videoDecoderSession.packetConsumed)
        params.putLong("v_drop",sessionInfo.videoDecoderSession.framesDropped)
        params.putFloat("a_rate",sessionInfo.audioPlayrateFactor)
        params.putInt("a_min_q",sessionInfo.audioPlaybackQueueSizeMin)
        params.putInt("a_max_q",sessionInfo.audioPlaybackQueueSizeMax)
        params.putLong("jitter",sessionInfo.jitter)
        params.putLong("rtt",sessionInfo.rtt)

        mFirebaseAnalytics?.logEvent(EVENT_VIDEO_STATS,params)

    }

    /**
     * For example, manufacturer "Google" and model "Pixel 5" give "Google Pixel 5". Manufacturer
     * "samsung" and model "samsung SM-X" give "Samsung SM-X", so the manufacturer is not repeated.
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val lowerCaseModel = model.toLowerCase()
        val lowerCaseManufacturer = manufacturer.toLowerCase()
        // capitalize changes only the first character. The prefix check is case-insensitive
        // because both sides were lowercased above.
        return if (lowerCaseModel.startsWith(lowerCaseManufacturer)) model.capitalize() else manufacturer.capitalize() + " " + model

    }

}
