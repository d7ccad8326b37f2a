/*
 * Shows a full-width dialog that streams the video at url in a VideoView with a MediaController,
 * showing a progress bar until playback can begin. The prepared listener hides the bar and starts
 * playback. If any setup call throws, the bar is hidden and the dialog still opens without
 * playback. Closing goes through prefs.HideMenu with "zoom", from the close image or the back key.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.VideoView
import com.app.chatandconversation.R
import com.app.chatandconversation.model.Prefs

class DialogVideo {

    fun VideoDialog(prefs: Prefs, activity: Activity, url: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_video)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        val layTop = dialog.findViewById<RelativeLayout>(R.id.re_up)
        layTop.visibility = View.INVISIBLE

        val videoAds = dialog.findViewById<VideoView>(R.id.video_ads)
        val progress = dialog.findViewById<ProgressBar>(R.id.progress_video)

        val imgClose = dialog.findViewById<ImageView>(R.id.img_close)
        imgClose.setOnClickListener { prefs.HideMenu(layTop, dialog, "zoom") }

        try {
            progress.visibility = View.VISIBLE
            // This changes the pixel format of the host activity's window, not the dialog's.
            activity.window.setFormat(PixelFormat.TRANSLUCENT)
            val mediaController = MediaController(activity)
            mediaController.setAnchorView(videoAds)
            val video = Uri.parse(url)
            videoAds.setMediaController(mediaController)
            videoAds.setVideoURI(video)
            videoAds.requestFocus()
            // Playback is started only from this callback, after preparation completes, so start
            // is never called here on an unprepared stream.
            videoAds.setOnPreparedListener {
                progress.visibility = View.GONE
                videoAds.start()
            }
        } catch (ex: Exception) {
            progress.visibility = View.GONE
        }

        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(layTop, dialogInterface as Dialog, "zoom")
            }
            // Consumes all keys; back is acted on only at ACTION_UP.
            true
        }

        prefs.ShowMenu(layTop, "zoom")
        val width = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
