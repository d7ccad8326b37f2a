package com.app.chatandconversation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.chatandconversation.activity.Splash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here: the host's part (the device's ANDROID_ID from
 * -Dandroid_id, url_domin at the backend of -Dbackend.port, else one started on a free port), then
 * the launcher activity Splash, printing what each screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun show(activity: Activity) {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("[${activity.javaClass.simpleName}] " + texts.joinToString(" | "))
    }

    @Test
    fun start() {
        val androidId = Backend.device(System.getProperty("android_id") ?: "device-1")
        println("backend ${Backend.url}, ANDROID_ID $androidId")
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        show(splash)
        Backend.waitUntil { splash.active || Backend.prefs.getBoolean("login", false) }
        show(splash)
        splash.findViewById<TextView>(R.id.txt_continuation).performClick()
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
            .setup().get()
        var frames = 0
        Backend.waitUntil { ++frames > 40 }
        show(screen)
    }
}
