/*
 * Robolectric tests of what the app does off its screens: a push handed to
 * MyFirebaseMessagingService becomes a notification, Notify refuses a context whose package lacks
 * channel strings, and App's toast helpers show a custom view with message and icon. push packs
 * title and message into a Bundle, wraps it as a RemoteMessage and hands it to a service that
 * Robolectric creates anew for each call. The notification test keeps the application's "Prefs"
 * file across its two pushes, so the push_sound flag written between them changes only the second.
 */
package com.app.chatandconversation

import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.app.chatandconversation.exceptions.NotifyDefaultChannelInfoNotFoundException
import com.app.chatandconversation.model.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OutsideScreensTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun push(title: String, message: String) {
        val data = Bundle()
        data.putString("title", title)
        data.putString("message", message)
        data.putString("profile", "")
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data))
    }

    // Job 26: a push message is shown as a notification, silent while push sounds are off
    @Test
    fun pushMessageShowsNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        push("Sara", "hello")
        // single() fails the test unless the first push posted exactly one notification.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Sara", notification.extras.getString("android.title"))
        assertEquals("hello", notification.extras.getString("android.text"))
        assertEquals("chat_messages", notification.channelId)
        // The notification with sound has no group; the quiet one below is told apart by having
        // one.
        assertNull(notification.group)

        // commit writes synchronously, so the flag is stored before the second push reads it.
        context.getSharedPreferences("Prefs", 0).edit().putBoolean("push_sound", false).commit()
        push("Sara", "quiet")
        // The manager still lists the first notification, so the quiet one is picked out by its
        // text.
        val silent = shadowOf(manager).allNotifications.first { it.extras.getString("android.text") == "quiet" }
        assertNotNull(silent.group)
    }

    @Test(expected = NotifyDefaultChannelInfoNotFoundException::class)
    fun missingChannelStringsRaise() {
        // With a context that reports another package name, the test expects build(...).show() to
        // throw NotifyDefaultChannelInfoNotFoundException.
        val other = object : ContextWrapper(context) {
            override fun getPackageName() = "org.example.other"
        }
        Notify.build(other).setTitle("t").setContent("c").setSmallIcon(R.drawable.logo).show()
    }

    // Job 27: the toasts carry the message and an icon that tells success from error
    @Test
    fun toastsShowMessageAndIcon() {
        App.ShowToastSuccess("saved")
        var view = ShadowToast.getLatestToast().view!!
        assertEquals("saved", view.findViewById<TextView>(R.id.message).text.toString())
        // createdFromResId names the resource the icon was loaded from: check_circle for success,
        // icons_error for error.
        assertEquals(R.drawable.check_circle, shadowOf(view.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)

        App.ShowToastError("failed")
        view = ShadowToast.getLatestToast().view!!
        assertEquals("failed", view.findViewById<TextView>(R.id.message).text.toString())
        assertEquals(R.drawable.icons_error, shadowOf(view.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
    }
}
