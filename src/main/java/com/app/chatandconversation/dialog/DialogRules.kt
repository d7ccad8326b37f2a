/*
 * Shows a non-cancelable, full-width rules dialog whose title and body text depend on the active
 * flag: true picks the picture rules, false the message rules. Each exit runs the same two steps:
 * tapping the top layout, the close image or the close text, or pressing back. Each passes the top
 * layout and dialog to prefs.HideMenu with "zoom", then calls ShowGallery on the host when active
 * is true. The top layout starts invisible, is handed to prefs.ShowMenu, and the window is sized
 * to the screen width just before show.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.chatandconversation.R
import com.app.chatandconversation.activity.Profile
import com.app.chatandconversation.model.Prefs

class DialogRules {

    /**
     * When active is true, activity must be a Profile: every exit casts it, and any other Activity
     * type throws ClassCastException there.
     */
    fun RulesDialog(prefs: Prefs, activity: Activity, active: Boolean) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rules)
        // Outside touches cannot cancel the dialog, and back is consumed by the key listener
        // below, so leaving always goes through the handlers set in this method.
        dialog.setCancelable(false)

        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        val layTop = dialog.findViewById<RelativeLayout>(R.id.re_up)
        layTop.setOnClickListener {
            prefs.HideMenu(layTop, dialog, "zoom")
            if (active) {
                (activity as Profile).ShowGallery()
            }
        }
        layTop.visibility = View.INVISIBLE

        val txtTitle = dialog.findViewById<TextView>(R.id.txt_title)
        val txtRules = dialog.findViewById<TextView>(R.id.txt_rules)

        if (active) {
            txtRules.text = activity.getString(R.string.pic_rules)
            txtTitle.text = activity.getString(R.string.title_rules_pic)
        } else {
            txtRules.text = activity.getString(R.string.mess_rules)
            txtTitle.text = activity.getString(R.string.title_rules)
        }

        val imgClose = dialog.findViewById<ImageView>(R.id.img_close)
        imgClose.setOnClickListener {
            prefs.HideMenu(layTop, dialog, "zoom")
            if (active) {
                (activity as Profile).ShowGallery()
            }
        }

        val txtClose = dialog.findViewById<TextView>(R.id.txt_close)
        txtClose.setOnClickListener {
            prefs.HideMenu(layTop, dialog, "zoom")
            if (active) {
                (activity as Profile).ShowGallery()
            }
        }

        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(layTop, dialogInterface as Dialog, "zoom")
                if (active) {
                    (activity as Profile).ShowGallery()
                }
            }
            true
        }

        prefs.ShowMenu(layTop, "zoom")
        val width = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
