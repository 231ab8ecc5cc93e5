/*
 * Tests the profile dialog opened from the standby screen: name and balance, renaming, a new
 * picture from the camera or the gallery, removing it, the spinner when the dialog closes, and the
 * settings menu. Each test signs in a fresh email through toStandby, which stores a profile made
 * by named() on the class's server and runs the app to StandbyFragment. Picture changes go through
 * newPhoto. A menu item starts an intent that AppHost records in host.outside, the test answers it
 * with an activity result, then polls the server's profile until the uploaded image URL appears.
 */
package co.belvazo.outoftune

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import co.belvazo.outoftune.signup.SignupActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileJobTest {

    @get:Rule
    val screens = AppHost.Screens()

    companion object {
        @ClassRule
        @JvmField
        val standIn = StandIn()

        private val server get() = standIn.server
    }

    /**
     * FileProvider caches its path roots per authority in a static map. Each Robolectric test gets
     * new files folders, so without clearing it a camera URI would resolve into an earlier test's
     * folder.
     */
    @Before
    fun forgetOldFilesFolders() {
        // FileProvider keeps its roots in a static cache, which outlives a test's files folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The server's Profile for the signed-in uid, read under the server's lock. getValue throws if
     * no profile was stored for that uid.
     */
    private fun profile() = synchronized(server) { server.profiles.getValue(FirebaseAuth.getInstance().uid!!) }

    /** Picks a photo in the profile's picture menu and answers the intent it starts as the camera or gallery does. */
    private fun newPhoto(host: AppHost, item: String, answer: (Intent) -> Intent?) {
        // Waits until the chosen item has started an intent for another app.
        host.tap(R.id.profileImage).click(item).until(what = item) { host.outside.isNotEmpty() }
        // Removing the request uses it up, so a later newPhoto call sees only its own intent.
        val request = host.outside.removeAt(0)
        // Delivers the answer to the current activity as RESULT_OK. The camera's answer is null
        // because its photo is already written to the EXTRA_OUTPUT URI.
        shadowOf(host.current).receiveResult(request, Activity.RESULT_OK, answer(request))
        // The profile's image moves from profile1.png to an /images/users/ URL once the upload is
        // stored.
        host.until(what = "upload") { profile().image.contains("/images/users/") }
        // The cropped square is what the server got.
        ImageIO.read(java.net.URL(profile().image)).let { assertEquals(it.width, it.height) }
    }

    @Test
    fun profileShowsNameBalanceAndPictureChangesTheNameAndTakesAndRemovesAPhoto() {
        // 1250 cents must show as "$12.50".
        val host = toStandby(server, "profile@example.com", named("Pat", cents = 1250))
        host.tap(R.id.standbyProfile).untilText("Pat").untilText("$12.50")
        val picture = host.dialog("profile").findViewById<ImageView>(R.id.profileImage)
        host.until(what = "picture") { picture.showsUserPicture() }

        // Tapping the name opens the "updateName" dialog, and its field is filled directly.
        host.click("Pat").dialog("updateName").findViewById<EditText>(R.id.nameUpdateName).setText("Robin")
        val name = host.dialog("profile").findViewById<TextView>(R.id.profileName)
        // Waits for both the dialog's label and the server's profile to read Robin, so the new
        // name has made the round trip.
        host.click("Continue").until(what = "new name") { name.text == "Robin" && profile().name == "Robin" }

        // The camera permission is granted before the menu is used. The third test leaves it out
        // and checks that nothing opens.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        // Keeps the old bitmap so the wait below can require a different object, not just any
        // loaded picture.
        val before = CurrentProfile.userBitmap
        newPhoto(host, "Take a photo") { camera ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            // Writes a 64x48 JPEG to the URI the app supplied. Because it is wider than tall,
            // newPhoto's square check shows that the app cropped it.
            photo(host.app.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
            null
        }
        host.until(what = "new picture") { picture.showsUserPicture() && CurrentProfile.userBitmap !== before }

        // Removing the photo sets the server's image back to an /images/profile URL.
        host.tap(R.id.profileImage).click("Remove photo").until(what = "removed") { profile().image.contains("/images/profile") }
    }

    @Test
    fun closedWhileThePictureLoadsTheProfileStopsItsSpinner() {
        val host = toStandby(server, "spinner@example.com", named("Sid"))
        host.tap(R.id.standbyProfile).untilText("Sid")
        val picture = host.dialog("profile").findViewById<ImageView>(R.id.profileImage)
        host.until(what = "picture") { picture.showsUserPicture() }
        // A new picture that never comes.
        CurrentProfile.updateProfile(CurrentProfile.profile!!.copy(image = "http://127.0.0.1:1/none.png"))
        // The new image URL never loads, so after a step the loading spinner must be showing.
        val spinner = host.dialog("profile").findViewById<ImageView>(R.id.profileImageLoading)
        host.step()
        assertTrue(spinner.isShown)

        host.tap(R.id.profileClose)
        val rotation = spinner.rotation
        host.step()
        // After the dialog closes, the rotation holds still across a step, which shows the
        // spinner's animation stopped.
        assertEquals(rotation, spinner.rotation, 0f)
    }

    @Test
    fun aDeniedCameraOpensNothingAndAGalleryPhotoIsUploaded() {
        val host = toStandby(server, "gallery@example.com", named("Gil"))
        host.tap(R.id.standbyProfile).untilText("Gil")
        // The camera permission was never granted in this test, so Take a photo must start no
        // intent.
        host.tap(R.id.profileImage).click("Take a photo").step()
        assertTrue(host.outside.isEmpty())

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The gallery's answer is an intent whose data is a file URI to a 64x48 JPEG in the cache
        // folder.
        newPhoto(host, "Choose from gallery") { gallery ->
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
            val file = File(host.app.cacheDir, "picked.jpg").also { photo(it.outputStream()) }
            Intent().setData(Uri.fromFile(file))
        }
    }

    @Test
    fun settingsMenuOpensTheLinksAndTheReferralDialogAndLogsOut() {
        val host = toStandby(server, "settings@example.com", named("Sam"))
        host.tap(R.id.standbyProfile).untilText("Sam")
        // The cog menu is reopened for each item, and each link is recorded in host.outside in tap
        // order.
        listOf("Terms of Use", "Privacy Policy", "Contest Rules").forEach { host.tap(R.id.profileCog).click(it) }
        assertEquals(listOf("terms", "privacy", "rules").map { "http://game.example/$it.html" }, host.outside.map { it.dataString })

        host.tap(R.id.profileCog).click("Add referral code").untilText("Referral code").tap(R.id.referralClose)

        // Logging out returns to SignupActivity with no Firebase user.
        host.tap(R.id.profileCog).click("Log out").until(SignupActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
