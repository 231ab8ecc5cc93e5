// Stand-in for Firebase Auth: keeps the signed-in user's uid in the app's private storage (so a
// restart stays signed in). An email's first sign-in registers it with that password; a later one
// with another password fails. The uid comes from the email (or the phone number), the ID token and
// the custom token are the uid itself. Tasks complete on the main thread.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIn
import com.google.firebase.StandIn.complete
import java.security.MessageDigest

class FirebaseAuth private constructor() {

    val currentUser: FirebaseUser?
        get() = StandIn.prefs.getString(KEY_UID, null)?.let { FirebaseUser(it) }

    val uid: String?
        get() = currentUser?.uid

    fun signOut() {
        StandIn.prefs.edit().remove(KEY_UID).apply()
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = complete {
        val key = "account.${email.lowercase()}"
        val registered = StandIn.prefs.getString(key, null)
        if (registered == null) {
            StandIn.prefs.edit().putString(key, hash(password)).apply()
        } else if (registered != hash(password)) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid")
        }
        signIn(hash(email.lowercase()).take(28))
    }

    fun signInWithCustomToken(token: String): Task<AuthResult> = complete { signIn(token) }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = complete {
        val phone = (credential as PhoneAuthCredential).verificationId.removePrefix(PhoneAuthProvider.ID_PREFIX)
        if (phone == credential.verificationId) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID", "Unknown verification id")
        }
        signIn(hash(phone).take(28))
    }

    private fun signIn(uid: String): AuthResult {
        StandIn.prefs.edit().putString(KEY_UID, uid).apply()
        return AuthResult(FirebaseUser(uid))
    }

    companion object {
        private const val KEY_UID = "auth.uid"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        private fun hash(text: String): String =
                MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
