package com.app.chatandconversation

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.app.chatandconversation.api.RetrofitClientSocket
import com.google.firebase.FirebaseApp

class App : Application() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        val logName = "ChatAndConversation"
        const val packageName = "com.app.chatandconversation"
        const val email = "support@chatandconversation.app"
        // Left empty: no key is made for the store's purchase check
        const val RSA_KEY = ""

        // Chat files, profile pictures and the privacy page all live on the backend that the
        // "url_domin" setting names, like every request RetrofitClientSocket sends.
        val url: String get() = RetrofitClientSocket.GetBaseUrl() + "files/"
        val urlProfile: String get() = RetrofitClientSocket.GetBaseUrl() + "profile/"
        val urlPrivate: String get() = RetrofitClientSocket.GetBaseUrl() + "privacy"

        // Blur radius of a file picture that is not downloaded yet
        val radius = 25
        // Folder of sent and downloaded chat files (xml/provider_paths shares it)
        val path: String get() = context.filesDir.path + "/chat/"

        var sub180 = false
        var activity = ""
        var bazaar = true

        fun ShowToastSuccess(message: String) {
            ShowToast(message, R.drawable.check_circle)
        }

        fun ShowToastError(message: String) {
            ShowToast(message, R.drawable.icons_error)
        }

        private fun ShowToast(message: String, icon: Int) {
            val view = LayoutInflater.from(context).inflate(R.layout.toast_icon_text, null)
            view.findViewById<ImageView>(R.id.icon).setImageResource(icon)
            view.findViewById<TextView>(R.id.message).text = message
            val toast = Toast(context)
            toast.duration = Toast.LENGTH_LONG
            @Suppress("DEPRECATION")
            toast.view = view
            toast.show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        // Robolectric runs no FirebaseInitProvider, and Firebase reads its options from strings
        FirebaseApp.initializeApp(this)
    }
}
