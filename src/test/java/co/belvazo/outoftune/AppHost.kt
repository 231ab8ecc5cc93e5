package co.belvazo.outoftune

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.squareup.picasso.Picasso
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * The host's part under Robolectric, as Android does it: starts the manifest's launcher activity and
 * each activity the app starts, stops and destroys those it finishes, and runs the main looper in
 * step with real time.
 */
class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()

    init {
        // An earlier host's screens leave, as when a device's user leaves the app: players disconnect,
        // listeners go.
        last?.close()
        last = this
    }

    /**
     * Each test's rule: its screens leave as the test ends, while the main looper still holds the
     * frames and updates they asked for (Robolectric clears it after each test, and a window whose
     * frame went that way can no longer be taken down).
     */
    class Screens : ExternalResource() {
        override fun after() {
            last?.close()
            // A guide page's own image loader ends on the main looper once its still is shown.
            // One still loading here would end in the next test, whose app knows none of its
            // receivers.
            val shared = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
            val end = System.currentTimeMillis() + 10_000
            do {
                Thread.sleep(STEP_MS)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            } while (System.currentTimeMillis() < end && imageLoaders() > (if (shared.get(null) == null) 0 else 1))
            last = null
        }
    }

    fun close() {
        running.reversed().forEach { runCatching { if (paused.add(it)) it.pause().stop(); it.destroy() } }
        running.clear()
    }
    private val running = mutableListOf<ActivityController<out Activity>>()
    private val paused = mutableSetOf<ActivityController<out Activity>>()

    /** Intents the app started for activities outside it (links, sharing, camera, gallery), oldest first. */
    val outside = mutableListOf<Intent>()

    /** Activities started for a result, with the activity that gets it when they finish. */
    private val callers = mutableMapOf<ActivityController<out Activity>, Pair<Activity, Intent>>()

    private val answered = mutableSetOf<Any>()

    /** The activity in front. */
    val current: Activity get() = running.last().get()

    fun launch(): AppHost {
        // Android's wall clock shows the real time, as a device's does (Robolectric's starts in the past).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Frames come as the looper's clock moves, as a device's display does (by default each frame
        // asked for moves Robolectric's clock on at once, so an endless animation never lets it rest).
        ShadowChoreographer.setPaused(true)
        // Android creates the manifest's content providers before the first activity.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return this
    }

    private fun start(intent: Intent) {
        running.lastOrNull()?.let { if (paused.add(it)) it.pause().stop() }
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        running += Robolectric.buildActivity(type, intent).setup()
        // Its first frame: laid out and drawn, as a device shows it.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
    }

    /** One step of the host: runs what is due on the main looper, then starts and finishes activities. */
    fun step(ms: Long = STEP_MS) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName != app.packageName) {
                // The permission prompt is the system's: answered below.
                if (next.action != PackageManager.ACTION_REQUEST_PERMISSIONS) outside += next
                continue
            }
            val caller = running.lastOrNull()?.get()?.takeIf { requestCode(it, next) >= 0 }
            start(next)
            caller?.let { callers[running.last()] = it to next }
        }
        running.filter { it.get().isFinishing }.forEach {
            if (paused.add(it)) it.pause().stop()
            it.destroy()
            running.remove(it)
            val finished = shadowOf(it.get())
            callers.remove(it)?.let { (caller, intent) -> shadowOf(caller).receiveResult(intent, finished.resultCode, finished.resultIntent) }
        }
        running.lastOrNull()?.let { if (paused.remove(it)) it.restart().resume() }
        // The system's permission prompt: the person allows what the test has granted, denies the rest.
        running.lastOrNull()?.get()?.let { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && answered.add(request)) {
                val grants = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
            }
        }
    }

    /** The request code intent was started with (-1: not for a result). */
    private fun requestCode(caller: Activity, intent: Intent): Int =
        generateSequence { shadowOf(caller).nextStartedActivityForResult }.firstOrNull { it.intent === intent }?.requestCode ?: -1

    /** Runs the host until condition holds; fails after timeoutMs. */
    fun until(timeoutMs: Long = 30_000, what: String = "condition", condition: () -> Boolean): AppHost {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what in ${running.lastOrNull()?.get()}" }
            step()
        }
        return this
    }

    fun <T : Activity> until(type: Class<T>, timeoutMs: Long = 30_000): T {
        until(timeoutMs, type.simpleName) { running.isNotEmpty() && type.isInstance(current) }
        @Suppress("UNCHECKED_CAST")
        return current as T
    }

    /** The root views of every window: the activities' and the dialogs'. */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        @Suppress("UNCHECKED_CAST")
        return ArrayList(views as List<View>)
    }

    /** The texts a person sees on the screen now. */
    fun texts(): List<String> = windows().flatMap { texts(it) }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    fun untilText(text: String, timeoutMs: Long = 30_000): AppHost =
        until(timeoutMs, "\"$text\"") { texts().any { it.contains(text) } }

    /** Clicks the shown view whose text is text. */
    fun click(text: String): AppHost {
        val view = windows().firstNotNullOfOrNull { find(it) { v -> v is TextView && v.isShown && v.text.toString() == text } }
        checkNotNull(view) { "no \"$text\" on screen: ${texts()}" }
        check(view.isEnabled) { "\"$text\" is disabled" }
        // A list's row is tapped through its list.
        var row: View = view
        while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent as? AdapterView<*>
        if (list == null) view.performClick()
        else list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) }
        step()
        return this
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    companion object {
        private var last: AppHost? = null

        const val STEP_MS = 50L

        /** Picasso instances running now: the shared one and any a screen built for itself. */
        fun imageLoaders() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "Picasso-Dispatcher" }
    }
}
