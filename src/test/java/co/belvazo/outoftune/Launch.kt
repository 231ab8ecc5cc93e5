package co.belvazo.outoftune

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.firebase.auth.FirebaseAuth
import com.velnorel.playersdk.HostMedia
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer
import standin.stream.StreamSource
import java.io.File

/**
 * The README's start command (not a test: `mvn -B test -Dtest=Launch ...`). It starts the stand-in
 * server and the stand-in stream source on this machine, points the app at them (the setting), and
 * lets Android's part run the app: the Application, then the manifest's launcher activity, the main
 * looper for launch.seconds, with an airing starting after launch.airing seconds. Each new screen is printed (its activity and visible texts) and drawn to
 * target/screens/. launch.user (an email) starts signed in; launch.taps lists, in order, texts to tap as a person would once they show.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun run() {
        val taps = System.getProperty("launch.taps", "").split(',').filter { it.isNotBlank() }.toMutableList()
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "60").toLong() * 1000
        val screens = File("target/screens").apply { mkdirs() }
        HostMedia.registerDecoders()
        val host = AppHost()
        System.getProperty("launch.user")?.let { email ->
            // signed in on an earlier run: the sign-in stand-in keeps the user
            val auth = FirebaseAuth.getInstance()
            auth.signInWithEmailAndPassword(email, "launch")
            host.until(what = "sign-in") { auth.currentUser != null }
        }
        host.launch()
        var last = ""
        while (System.currentTimeMillis() < end) {
            host.step()
            val texts = host.texts()
            val screen = "${host.current.javaClass.simpleName}: ${texts.joinToString(" | ")}"
            if (screen != last) {
                last = screen
                val file = File(screens, "%03d-%s.png".format(screens.list()!!.size, host.current.javaClass.simpleName))
                println("[screen] $screen  ($file)")
                draw(host, file)
            }
            if (taps.isNotEmpty() && texts.contains(taps[0])) host.click(taps.removeAt(0))
        }
    }

    private fun draw(host: AppHost, file: File) {
        val root = host.current.window.decorView
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        host.windows().forEach { it.draw(canvas) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            val stream = StreamSource().start(0)
            val server = StandInServer(videoUrl = "zixi://127.0.0.1:$stream/oot").start()
            server.startAiring(System.getProperty("launch.airing", "30").toLong() * 1000)
            System.setProperty(OutOfTuneApplication.SERVER_PROPERTY, server.baseUrl)
            println("[launch] stand-in server ${server.baseUrl}, stream source port $stream")
        }
    }
}
