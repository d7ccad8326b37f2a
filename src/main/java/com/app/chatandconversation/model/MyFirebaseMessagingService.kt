/*
 * Receives Firebase Cloud Messaging pushes and turns data payloads into local notifications, and
 * passes each refreshed token to Main.SetDeviceId. onMessageReceived reads the message, title and
 * profile keys and hands them to SendNotification. That method reads the push_sound flag from the
 * same "Prefs" store that Prefs wraps and posts a high-importance notification that opens Main.
 */
package com.app.chatandconversation.model

import android.content.Context
import android.content.Intent
import com.app.chatandconversation.App
import com.app.chatandconversation.Notify
import com.app.chatandconversation.R
import com.app.chatandconversation.activity.Main
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService()  {

   override fun onMessageReceived(remoteMessage: RemoteMessage) {
      try {
          if (remoteMessage.data.isNotEmpty()) {
              // A missing key yields the literal string "null" through toString() rather than an
              // exception.
              val message = remoteMessage.data["message"].toString()
              val title = remoteMessage.data["title"].toString()
              val profile = remoteMessage.data["profile"].toString()

              SendNotification(message, title, profile)
          }
      }catch (ex:Exception){
          ex.printStackTrace()
      }
    }


    override fun onNewToken(token: String) {
        Main.SetDeviceId(token)
    }

    private fun SendNotification(
        message: String,
        title: String,
        profile: String
    ) {

        val push_sound =
            App.context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("push_sound", true)
        // The notification is silent only when the user turned push sound off; a missing key
        // counts as sound on.
        val silent: Boolean = !push_sound

        val intent = Intent(this, Main::class.java)
        Notify.build(this@MyFirebaseMessagingService.applicationContext)
            .setId(getRandomIndex(1, 100))
            .setTitle(title)
            .setContent(message)
            .setSmallIcon(R.drawable.logo)
            .setColor(R.color.purple_200)
            .setLargeIcon(profile)
            .largeCircularIcon()
            .setPicture("")
            .setAction(intent)
            .setAutoCancel(true)
            .setSilent(silent)
            .setImportance(Notify.NotifyImportance.HIGH)
            .show()

    }
    private fun getRandomIndex(min:Int, max:Int ):Int{
        val rand = Random()
        // nextInt(max) returns 0 to max-1, so getRandomIndex(1, 100) gives 0..99 plus 1, which is
        // 1..100.
        val ra=  rand.nextInt(max)
        return ra+min
    }
}
