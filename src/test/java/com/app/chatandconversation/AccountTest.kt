/*
 * Drives Splash, Register and Profile under Robolectric against the local backend reached through
 * Backend. Each test first prepares a fresh device with cleared Prefs, url_domin and a random
 * ANDROID_ID, or stores a logged-in user. It then starts the activity and pumps the main looper
 * with waitUntil until the asynchronous Retrofit answers reach Prefs. Results are checked through
 * the next started Intent, toasts, and direct posts to the backend.
 */
package com.app.chatandconversation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.app.chatandconversation.Backend.device
import com.app.chatandconversation.Backend.post
import com.app.chatandconversation.Backend.prefs
import com.app.chatandconversation.Backend.waitUntil
import com.app.chatandconversation.activity.Main
import com.app.chatandconversation.activity.Profile
import com.app.chatandconversation.activity.Register
import com.app.chatandconversation.activity.Splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Each call takes the next recorded Intent off the queue. It returns null when the activity
     * started nothing.
     */
    private fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    private fun click(activity: Activity, id: Int) = activity.findViewById<TextView>(id).performClick()

    // Job 1: a known device is logged in and "continue" opens Main
    @Test
    fun knownDeviceLogsInAndContinuesToMain() {
        // The account is registered directly over HTTP for this device's id, so Splash's login
        // call finds it.
        val user = post("user/register", "packagename" to App.packageName, "android_id" to device(),
            "username" to "Reza", "gender" to "مرد", "age" to 30, "city" to "شیراز", "state" to "فارس")
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // Splash logs in asynchronously. The loop keeps running the main looper until the answer
        // has written the login flag.
        waitUntil { prefs.getBoolean("login", false) }
        assertEquals("Reza", prefs.getString("username", ""))
        assertEquals("شیراز", prefs.getString("city", ""))
        assertEquals(user.getString("token"), prefs.getString("token", ""))
        // The user id is stored under the key user_idd.
        assertEquals(user.getString("id"), prefs.getString("user_idd", "0"))
        click(splash, R.id.txt_continuation)
        assertEquals(Main::class.java.name, next(splash)!!.component!!.className)
    }

    @Test
    fun loggedInGoesStraightToMain() {
        // A stored login sends Splash to Main during setup itself, which is why no waiting happens
        // before the assertions.
        Backend.loginAs(Backend.user("Nima"))
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        assertEquals(Main::class.java.name, next(splash)!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    // Job 2: a new device is offered registration once the login has answered
    @Test
    fun newDeviceIsOfferedRegistration() {
        // Only the fresh Prefs and the new random id are wanted here, so no account exists for
        // this device.
        device()
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // active turns true once the login call has answered, here with no account found.
        waitUntil { splash.active }
        assertFalse(prefs.getBoolean("login", false))
        click(splash, R.id.txt_continuation)
        assertEquals(Register::class.java.name, next(splash)!!.component!!.className)
    }

    /**
     * The toast uses a custom view, and its text is read from the view's message TextView. There
     * must be a latest toast, or this throws.
     */
    private fun toastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()

    // Until the login answers, "continue" only asks to wait; five failed tries then offer registration
    @Test
    fun continueWaitsForLoginThenFiveTries() {
        val silent = ServerSocket(0)
        device()
        // pointAt also drops the cached Retrofit instance, because that instance keeps the base
        // URL it was first built with.
        Backend.pointAt("http://127.0.0.1:${silent.localPort}/")
        try {
            val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
            click(splash, R.id.txt_continuation)
            assertEquals(splash.getString(R.string.please), toastText())
            assertNull(next(splash))
            // The test expects one tap before the login answers to leave counter at 5 and to start
            // nothing.
            assertEquals(5, splash.counter)
            silent.close()
            waitUntil { splash.active }
            // After the failed login, the counter is back to 0 and the internet message is shown.
            assertEquals(0, splash.counter)
            assertEquals(splash.getString(R.string.internet), toastText())
            click(splash, R.id.txt_continuation)
            assertEquals(Register::class.java.name, next(splash)!!.component!!.className)
        } finally {
            // The real address and a fresh Retrofit instance are restored even if an assertion
            // fails, so later tests reach the backend.
            Backend.pointAt(Backend.url)
        }
    }

    // Job 4: the domain the server answers is stored as url_domin
    @Test
    fun domainIsStored() {
        device()
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // A stale value is planted so that the wait below only passes once GetDomin has written
        // the server's answer.
        prefs.edit().putString("url_domin", "stale").commit()
        splash.GetDomin()
        waitUntil { prefs.getString("url_domin", "") == Backend.url }
    }

    // Job 5: the privacy link opens App.urlPrivate in a browser
    @Test
    fun privacyLinkOpensBrowser() {
        device()
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        click(splash, R.id.txt_private)
        val intent = next(splash)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(App.urlPrivate, intent.dataString)
    }

    // Job 3: registration stores the account and opens Main; an empty name or age is refused
    @Test
    fun registerCreatesAccount() {
        val androidId = device()
        // The id is also stored under android_id in Prefs. The test expects Register to send this
        // id, so the login at 412 can find the same account.
        prefs.edit().putString("android_id", androidId).commit()
        val register = Robolectric.buildActivity(Register::class.java).setup().get()
        // With both fields empty, the tap only shows the tost_profile toast and sends no request.
        click(register, R.id.txt_sign)
        assertEquals(register.getString(R.string.tost_profile), toastText())

        register.findViewById<EditText>(R.id.edt_name).setText("Mina")
        register.findViewById<EditText>(R.id.edt_age).setText("22")
        register.findViewById<RadioButton>(R.id.radio_women).isChecked = true
        val states = register.findViewById<Spinner>(R.id.spinner_state)
        // The first matching position is selected, and first throws if the assets lack that state.
        states.setSelection((0 until states.count).first { states.getItemAtPosition(it) == "فارس" })
        // With no city passed to SetStateCity, the chosen state's first city ends up selected once
        // the looper runs onItemSelected.
        waitUntil { register.findViewById<Spinner>(R.id.spinner_city).selectedItem == "شیراز" }
        click(register, R.id.txt_sign)
        waitUntil { prefs.getBoolean("login", false) }
        assertEquals(Main::class.java.name, next(register)!!.component!!.className)
        // The gender saved from the answer is the text of R.string.women, which the test expects
        // to be the literal shown.
        assertEquals("زن", prefs.getString("gender", ""))
        // Logging in again with the same device id shows that the backend stored every field sent.
        val login = post("user/login", "packagename" to App.packageName, "android_id" to androidId)
        assertEquals("Mina", login.getString("username"))
        assertEquals("شیراز", login.getString("city"))
        assertEquals("فارس", login.getString("state"))
        assertEquals(login.getString("id"), prefs.getString("user_idd", ""))
    }

    // Job 20: the profile is saved to the server and Prefs; a picture is uploaded after the rules
    @Test
    fun profileSavesAndUploadsPicture() {
        val user = Backend.user("Omid")
        Backend.loginAs(user)
        val controller = Robolectric.buildActivity(Profile::class.java).setup()
        val profile = controller.get()
        assertEquals("Omid", profile.findViewById<EditText>(R.id.edt_name).text.toString())

        // a tap on the rules' top area closes them into the gallery too
        profile.findViewById<android.view.View>(R.id.img_profile).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.re_up).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(profile).nextStartedActivityForResult.intent.action)
        profile.findViewById<android.view.View>(R.id.img_profile).performClick()
        val rules = ShadowDialog.getLatestDialog()
        assertEquals(profile.getString(R.string.pic_rules), rules.findViewById<TextView>(R.id.txt_rules).text.toString())
        rules.findViewById<TextView>(R.id.txt_close).performClick()
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A real PNG is copied into the cache so that the file Uri handed back points to readable
        // image bytes.
        val picture = File(profile.cacheDir, "me.png").apply { writeBytes(File("stubs/server/man.png").readBytes()) }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // After the upload, Profile stores the picture's address, which begins with the backend
        // URL.
        waitUntil { prefs.getString("profile", "")!!.startsWith(Backend.url) }
        assertEquals(prefs.getString("profile", ""), post("user/get_info", "id" to user.getString("id")).getString("profile"))

        profile.findViewById<EditText>(R.id.edt_name).setText("Omid K")
        profile.findViewById<EditText>(R.id.edt_bio).setText("hello")
        click(profile, R.id.txt_update)
        // Profile finishes once the update has been answered, so waiting on isFinishing waits for
        // the save.
        waitUntil { profile.isFinishing }
        assertEquals("Omid K", prefs.getString("username", ""))
        val info = post("user/get_info", "id" to user.getString("id"))
        assertEquals("Omid K", info.getString("username"))
        assertEquals("hello", info.getString("bio"))
    }
}
