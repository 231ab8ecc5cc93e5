/*
 * Used by GameActivity.updateImage as the reply callback for an image upload. get() yields null
 * for an error result, so a failed upload leaves the current profile unchanged.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.server.CallError
import co.belvazo.outoftune.server.UserProfile
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get

// Update the current profile with the profile returned by the server.
internal object UpdateImageProfileHandler :
    (Result<UserProfile, CallError>) -> Unit {
    override fun invoke(result: Result<UserProfile, CallError>) {
        val userProfile = result.get()
        if (userProfile != null) {
            CurrentProfile.updateProfile(userProfile)
        }
    }
}
