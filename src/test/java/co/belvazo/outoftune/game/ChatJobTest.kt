package co.belvazo.outoftune.game

import android.app.DialogFragment
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import co.belvazo.outoftune.R
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ChatJobTest {

    companion object {
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun pointAtStandIn() {
            port = pointAtFreePort()
        }
    }

    private var server: StandInServer? = null

    @After
    fun stopServer() {
        server?.shutdown()
    }

    @Test
    fun theCommentsShowTheHistoryAndOthersCommentsAndAPostedOneReachesTheOthers() {
        val server = airingServer(port).also { server = it }
        val bob = OtherPlayer(server, "bob")
        bob.comment("Hello from Bob")
        server.startAiring(1000)
        val host = openSignedIn(server, "chatter")
        val game = host.game()
        host.untilText("Hello from Bob")
        bob.comment("Good luck all")
        host.untilText("Good luck all")

        game.findViewById<TextView>(R.id.gameComment).performClick()
        host.step()
        val dialog = host.current.fragmentManager.findFragmentByTag("postComment") as DialogFragment
        dialog.dialog.findViewById<EditText>(R.id.commentText).apply { setText("Hi everyone") }.onEditorAction(EditorInfo.IME_ACTION_SEND)
        host.untilText("Hi everyone")
        host.until(what = "the comment at Bob's") { bob.comments.contains("Hi everyone") }
        bob.leave()
    }
}
