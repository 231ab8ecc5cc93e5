/*
 * Reacts to a connection check result: a false result posts a move to the connection retry
 * activity onto the activity's handler, and a true result does nothing.
 */
package co.belvazo.outoftune.game

import co.belvazo.outoftune.error.ConnectionActivity

class ConnectionCheckCallback(private val activity : GameActivity) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        if (!b) {
            // Not connected. Go to the retry activity.
            activity.handler.post {
                activity.gotoActivity(ConnectionActivity::class.java)
            }
        }
    }
}
