/*
 * Handles the result of a profile call: on success the returned profile is stored through
 * CurrentProfile, and an error result is dropped without any action.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.server.CallError
import co.belvazo.outoftune.server.UserProfile
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.get

object RemovePhotoCallback : (Result<UserProfile, CallError>) -> Unit {
    override fun invoke(result: Result<UserProfile, CallError>) {
        val userProfile = result.get()
        userProfile?.let {
            CurrentProfile.updateProfile(it)
        }

    }
}
