// Stand-in for Firebase Auth's results and credentials: AuthResult (the signed-in user),
// GetTokenResult (an ID token), AuthCredential and PhoneAuthCredential (a phone verification id and
// the code typed for it).
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser)

class GetTokenResult internal constructor(val token: String?)

abstract class AuthCredential

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String) : AuthCredential()
