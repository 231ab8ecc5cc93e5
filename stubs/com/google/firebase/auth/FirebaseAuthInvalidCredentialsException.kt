// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a sign-in refused for its
// credentials, with Firebase's error code (e.g. "ERROR_WRONG_PASSWORD").
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)
