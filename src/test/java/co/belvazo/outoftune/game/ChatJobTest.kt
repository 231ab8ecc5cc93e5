/*
 * Runs the comment feature end to end against a local game server: another player, bob, posts
 * comments, and the signed-in app shows them along with an unread counter. A comment posted from
 * the app's dialog reaches bob. One port is chosen for the whole class, each test starts its own
 * server on it, and that server is shut down after the test.
 */
package co.belvazo.outoftune.game

import android.app.DialogFragment
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import co.belvazo.outoftune.AppHost
import co.belvazo.outoftune.R
import co.belvazo.outoftune.dialog.CommentDialog
import co.belvazo.outoftune.tap
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ChatJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun pointAtStandIn() {
            // The port chosen here is what each test passes to airingServer.
            port = pointAtFreePort()
        }
    }

    private var server: StandInServer? = null

    @After
    fun stopServer() {
        // Null when a test failed before starting its server.
        server?.shutdown()
    }

    @Test
    fun theCommentsShowTheHistoryOthersCommentsAndTheUnreadCountAndAPostedOneReachesTheOthers() {
        val server = airingServer(port).also { server = it }
        server.startAiring(1000)
        val bob = OtherPlayer(server, "bob")
        bob.comment("Hello from Bob")
        // Waits until bob's comment is back at bob, so the app, which opens after, finds it in the
        // history.
        AppHost().until(what = "Bob's comment") { bob.comments.contains("Hello from Bob") }
        val host = openSignedIn(server, "chatter")
        val game = host.game()
        host.untilText("Hello from Bob")
        (1..12).forEach { bob.comment("Good luck $it") }
        // The twelfth comment showing means the list kept up with all of them.
        host.untilText("Good luck 12")

        // Posted from the comment dialog: shown at once, and sent to the other players.
        game.findViewById<TextView>(R.id.gameComment).performClick()
        // Lets the click open the comment dialog.
        host.step()
        val dialog = host.current.fragmentManager.findFragmentByTag("postComment") as DialogFragment
        // Sends through the keyboard's send action, not a button.
        dialog.dialog.findViewById<EditText>(R.id.commentText).apply { setText("Hi everyone") }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        host.untilText("Hi everyone")
        host.until(what = "the comment at Bob's") { bob.comments.contains("Hi everyone") }

        // Scrolled back up, the list counts the comments that come meanwhile; the counter scrolls down.
        val list = game.findViewById<View>(R.id.gameComments)
        // Dragging down by 150 scrolls away from the newest comment, so new ones count as unread.
        host.drag(list, 150f)
        bob.comment("Are you there?")
        val counter = game.findViewById<View>(R.id.gameCommentsCounter)
        // One comment arrived while scrolled up, so the counter reads 1.
        host.until(what = "the unread count") { counter.isShown && game.findViewById<TextView>(R.id.gameCommentsNumber).text == "1" }
        // Tapping the counter scrolls down and hides it.
        host.tap(R.id.gameCommentsCounter).until(what = "the count gone") { !counter.isShown }

        // The dialog shows through the fragment manager too, with its draft.
        CommentDialog().apply { arguments = Bundle().apply { putString("text", "A draft") } }.show(host.current.fragmentManager, "draft")
        host.untilText("A draft")
        // Bob leaves so the server holds no open player.
        bob.leave()
    }

    /** A finger's slow drag down over view, by dy. */
    private fun AppHost.drag(view: View, dy: Float) {
        // Window coordinates, since the events go to the activity's dispatchTouchEvent.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        // 10 px below the view's top, so the drag starts inside it.
        val y = at[1] + 10f
        val time = SystemClock.uptimeMillis()
        // One DOWN, five MOVEs at fifths of dy, then UP at dy; for dy 150 the offsets are 0, 30,
        // 60, 90, 120, 150, 150.
        val moves = listOf(MotionEvent.ACTION_DOWN to 0f) + (1..5).map { MotionEvent.ACTION_MOVE to dy * it / 5 } + (MotionEvent.ACTION_UP to dy)
        // Each event comes 300 ms after the one before it, making the drag slow.
        moves.forEachIndexed { i, (action, by) -> current.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 300L, action, x, y + by, 0)) }
        step()
    }
}
