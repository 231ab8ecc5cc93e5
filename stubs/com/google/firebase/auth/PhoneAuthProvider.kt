// Stand-in for Firebase Auth's PhoneAuthProvider: verifyPhoneNumber sends no SMS; it answers
// onCodeSent with a verification id naming the number (then onCodeAutoRetrievalTimeOut after the
// timeout), and a credential made from that id signs in the number's user.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        val verificationId = ID_PREFIX + phoneNumber
        val handler = Handler(Looper.getMainLooper())
        handler.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        handler.postDelayed({ callbacks.onCodeAutoRetrievalTimeOut(verificationId) }, unit.toMillis(timeout))
    }

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException?)
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken?) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String?) {}
    }

    companion object {
        internal const val ID_PREFIX = "phone:"
        private val instance = PhoneAuthProvider()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential = PhoneAuthCredential(verificationId, smsCode)
    }
}
