/*
 * Builds and shows a full-width, untitled dialog that displays a message and offers a button
 * leading to the Shop activity. The inner panel re_up is zoomed in through Prefs.ShowMenu. Tapping
 * the panel, the close icon or Back runs Prefs.HideMenu, which zooms the panel out and dismisses
 * the dialog once the animation ends. Tapping txt_vip dismisses at once and starts Shop.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.chatandconversation.R
import com.app.chatandconversation.activity.Shop
import com.app.chatandconversation.model.Prefs

class DialogVip {

     fun VipDialog(prefs: Prefs, activity: Activity, message: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_vip)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val re_up = dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.setOnClickListener { prefs.HideMenu(re_up,dialog,"zoom") }
        // Starts hidden because ShowMenu makes it visible only after its delay, right before the
        // zoom-in plays.
        re_up.visibility=View.INVISIBLE


        val img_close = dialog.findViewById<ImageView>(R.id.img_close)
        img_close.setOnClickListener {prefs.HideMenu(re_up,dialog,"zoom") }

        val txt_dic = dialog.findViewById<TextView>(R.id.txt_dic)
        txt_dic.text=message

        val txt_vip = dialog.findViewById<TextView>(R.id.txt_vip)
        txt_vip.setOnClickListener {
            dialog.dismiss()

            activity.startActivity(Intent(activity, Shop::class.java))
        }




        // Returning true for every key consumes them all, so Back never takes the default cancel
        // path and closes only through the animated HideMenu on key-up.
        dialog.setOnKeyListener { dlg, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(re_up,dlg as Dialog,"zoom")
            }
            true
        }
        prefs.ShowMenu(re_up,"zoom")
        // The dialog window is stretched to the full screen width in pixels, with height following
        // the content.
        val width = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }
}
