/*
 * Builds and shows a full-width, title-less dialog whose top layout is passed to prefs.ShowMenu
 * and prefs.HideMenu with the "zoom" style. Tapping the top layout or the close image, or pressing
 * back, calls HideMenu. The close text dismisses the dialog and finishes the host activity. The
 * rate text calls HideMenu, then prefs.SetRate(true), and then opens a store page for
 * App.packageName. All listeners are attached before ShowMenu and show, so every control works as
 * soon as the dialog appears.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.model.Prefs

class DialogRate {

    fun RateDialog(prefs: Prefs, activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rate)
        dialog.setCancelable(true)

        // Replaces the default window background so only the layout's own drawing is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        val layTop = dialog.findViewById<RelativeLayout>(R.id.re_up)
        layTop.setOnClickListener { prefs.HideMenu(layTop, dialog, "zoom") }
        // Starts invisible; after this its visibility is left to the prefs.ShowMenu and HideMenu
        // calls.
        layTop.visibility = View.INVISIBLE

        val imgClose = dialog.findViewById<ImageView>(R.id.img_close)
        imgClose.setOnClickListener { prefs.HideMenu(layTop, dialog, "zoom") }

        val txtClose = dialog.findViewById<TextView>(R.id.txt_close)
        txtClose.setOnClickListener {
            dialog.dismiss()
            activity.finish()
        }

        val txtRate = dialog.findViewById<TextView>(R.id.txt_rate)
        txtRate.setOnClickListener {
            prefs.HideMenu(layTop, dialog, "zoom")
            prefs.SetRate(true)
            // App.bazaar picks the store URI. The first intent is pinned to one package with
            // setPackage; the second leaves the choice of handler for its URI scheme to the
            // system.
            if (App.bazaar) {
                val intent = Intent(Intent.ACTION_EDIT).apply {
                    data = Uri.parse("bazaar://details?id=${App.packageName}")
                    setPackage("com.farsitel.bazaar")
                }
                activity.startActivity(intent)
            } else {
                val url = "myket://comment?id=${App.packageName}"
                val i = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }
                activity.startActivity(i)
            }
        }

        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(layTop, dialogInterface as Dialog, "zoom")
            }
            true
        }

        prefs.ShowMenu(layTop, "zoom")
        val width = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
