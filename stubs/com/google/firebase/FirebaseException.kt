// Stand-in for Firebase's base exception (com.google.firebase.FirebaseException): the failure type of
// the Firebase stand-ins' callbacks and tasks.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
