/*
 * Holds the signed-in user's profile and their circle-cropped picture in one shared object, and
 * tells registered listeners about every change. reloadProfile, addCoins and setCoins all pass
 * through updateProfile, which notifies listeners first. When the image URL has changed,
 * updateProfile then starts a Picasso load with this object as the target. onBitmapLoaded stores
 * the new bitmap and notifies listeners again with loading set to false.
 */
package co.belvazo.outoftune

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import co.belvazo.outoftune.server.UserProfile
import co.belvazo.outoftune.util.CircleTransform

import com.github.michaelbull.result.get
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Singleton class encapsulating current user's profile
 */
object CurrentProfile : Target {

    var profile: UserProfile? = null

    private var userImageLoading = false
    var userBitmap: Bitmap? = null

    interface Listener {
        fun onProfile(profile: UserProfile)
        fun onUserImage(userImage: Bitmap, loading: Boolean) {}
    }

    private val listeners = hashSetOf<Listener>()

    fun reloadProfile() {
        OutOfTuneApplication.serverApi.getProfile { result ->
            result.get()?.let { updateProfile(it) }
        }
    }

    fun updateProfile(profile: UserProfile) {
        val oldProfileUrl = this.profile?.image
        this.profile = profile
        listeners.forEach { it.onProfile(profile) }
        // On the first profile the old URL is null, so any non-null image starts a load. An
        // unchanged URL skips reloading.
        if (oldProfileUrl != profile.image) {
            userImageLoading = true
            // Re-sends the previous bitmap flagged as loading, so listeners can keep showing it
            // while the new one downloads.
            userBitmap?.run {
                listeners.forEach { it.onUserImage(this, true) }
            }
            Picasso.get()
                .load(profile.image)
                .transform(CircleTransform())
                .into(this)
        }
    }

    /**
     * Returns null without updating anything when no profile is loaded. For example, 10 coins with
     * a delta of -3 become 7.
     */
    fun addCoins(delta: Int) = profile?.let { p ->
        updateProfile(p.copy(coins = p.coins + delta))
    }

    fun setCoins(newBalance: Int) = profile?.let { p ->
        updateProfile(p.copy(coins = newBalance))
    }

    /**
     * With sendFirst, the new listener immediately receives the cached profile and bitmap, each
     * only if it is already present.
     */
    fun addListener(listener: Listener, sendFirst: Boolean = false) {
        listeners += listener
        if (sendFirst) {
            profile?.let { listener.onProfile(it) }

            userBitmap?.let { listener.onUserImage(it, userImageLoading) }
        }
    }

    fun removeListener(listener: Listener) = listeners.remove(listener)

    // Picasso Target implementation
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        userImageLoading = false
        userBitmap = bitmap
        bitmap?.let {
            listeners.forEach { l -> l.onUserImage(it, false) }
        }
    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}
}
