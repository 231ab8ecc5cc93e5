// Stand-in for Firebase Auth's FirebaseUser: the signed-in user; its ID token is its uid, from
// which the stand-in game server tells the user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIn

class FirebaseUser internal constructor(val uid: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = StandIn.complete { GetTokenResult(uid) }
}
