/*
 * Shows a borderless dialog that loads the image at `url` into an ImageView with Glide and
 * stretches the window to the screen width. The header layout re_up starts INVISIBLE, and its
 * visibility is left to prefs.ShowMenu, called just before the dialog is shown, and
 * prefs.HideMenu, reached from both the close button and the back key with the "zoom" mode.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import com.app.chatandconversation.R
import com.app.chatandconversation.model.Prefs
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class DialogImage {


    fun ImageDialog(prefs:Prefs,activity: Activity,url:String){
        val dialog = Dialog(activity)
        // The no-title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image)
        dialog.setCancelable(true)
        val window=dialog.window
        if (window!=null){
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val re_up=dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.visibility=View.INVISIBLE

        val img_pic=dialog.findViewById<ImageView>(R.id.img_pic)
        val img_close=dialog.findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener {
            prefs.HideMenu(re_up,dialog,"zoom")
        }

        // Glide loads asynchronously, so the dialog opens at once and the picture fills in when
        // the download or cache read finishes.
        Glide.with(activity).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(img_pic)

        // Returning true for every key consumes all keys, including the BACK key-down, so back
        // never dismisses the dialog directly and only reaches HideMenu on key-up.
        dialog.setOnKeyListener{dialog2, keyCode, event ->
            if (keyCode==KeyEvent.KEYCODE_BACK && event.action==KeyEvent.ACTION_UP){
                prefs.HideMenu(re_up,dialog2 as Dialog,"zoom")
            }
            true
        }

        prefs.ShowMenu(re_up,"zoom")
        val width = activity.resources.displayMetrics.widthPixels
        // setLayout runs after setContentView so the full-width, wrap-content size overrides the
        // layout's own window size.
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
