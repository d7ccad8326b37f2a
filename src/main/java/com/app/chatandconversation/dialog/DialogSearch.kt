/*
 * Shows a full-width search-menu dialog whose top layout is passed to prefs.ShowMenu and HideMenu
 * with the "slide" style. Each mode row either dismisses the dialog and starts the Search activity
 * with a "type" key and a localized "title" extra, or is first gated by prefs.GetSubscription. The
 * gated rows are "all" and "nazdik": when GetSubscription returns false they open DialogVip with a
 * mode-specific message and leave this dialog open underneath. The order row calls HideMenu and
 * then hands off to DialogOrder. Tapping the top layout or pressing back only calls HideMenu.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.app.chatandconversation.R
import com.app.chatandconversation.activity.Search
import com.app.chatandconversation.model.Prefs

class DialogSearch {

    fun SearchDialog(prefs: Prefs, activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_search)
        dialog.setCancelable(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        // Consume clicks on the panel so they don't reach the outer layout
        val laySearch = dialog.findViewById<LinearLayout>(R.id.li_search)
        laySearch.setOnClickListener { }

        val layTop = dialog.findViewById<RelativeLayout>(R.id.re_up)
        layTop.setOnClickListener { prefs.HideMenu(layTop, dialog, "slide") }
        layTop.visibility = View.INVISIBLE

        val layAll = dialog.findViewById<RelativeLayout>(R.id.re_all)
        // Example: with a subscription, a tap dismisses the dialog and starts Search with type
        // "all" and the R.string.all title. Without one, DialogVip gets R.string.vip_all and this
        // dialog stays as it is.
        layAll.setOnClickListener {
            if (prefs.GetSubscription()) {
                dialog.dismiss()
                val intent = Intent(activity, Search::class.java).apply {
                    putExtra("type", "all")
                    putExtra("title", activity.getString(R.string.all))
                }
                activity.startActivity(intent)
            } else {
                val dialogVip = DialogVip()
                dialogVip.VipDialog(prefs, activity, activity.getString(R.string.vip_all))
            }
        }

        val layRandom = dialog.findViewById<RelativeLayout>(R.id.re_random)
        layRandom.setOnClickListener {
            // The random, city and online rows skip the GetSubscription check and always dismiss,
            // then launch Search.
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java).apply {
                putExtra("type", "random")
                putExtra("title", activity.getString(R.string.random))
            }
            activity.startActivity(intent)
        }

        val layCity = dialog.findViewById<RelativeLayout>(R.id.re_city)
        layCity.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java).apply {
                putExtra("type", "city")
                putExtra("title", activity.getString(R.string.hamcity))
            }
            activity.startActivity(intent)
        }

        val layNazdik = dialog.findViewById<RelativeLayout>(R.id.re_nazdik)
        layNazdik.setOnClickListener {
            if (prefs.GetSubscription()) {
                dialog.dismiss()
                val intent = Intent(activity, Search::class.java).apply {
                    putExtra("type", "nazdik")
                    putExtra("title", activity.getString(R.string.nazdika))
                }
                activity.startActivity(intent)
            } else {
                val dialogVip = DialogVip()
                dialogVip.VipDialog(prefs, activity, activity.getString(R.string.vip_nazdik))
            }
        }

        val layOnline = dialog.findViewById<RelativeLayout>(R.id.re_online)
        layOnline.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(activity, Search::class.java).apply {
                putExtra("type", "online")
                putExtra("title", activity.getString(R.string.online))
            }
            activity.startActivity(intent)
        }

        val layOrder = dialog.findViewById<RelativeLayout>(R.id.re_order)
        layOrder.setOnClickListener {
            // Unlike the search rows, this one does not call dismiss itself. HideMenu gets the
            // dialog, and DialogOrder builds its own separate dialog on the same activity.
            prefs.HideMenu(layTop, dialog, "slide")
            val dialogOrder = DialogOrder()
            dialogOrder.OrderDialog(prefs, activity)
        }

        // Returning true consumes every key, so the platform's default back-to-cancel never runs.
        // Back acts only on ACTION_UP, which gives one HideMenu call per press.
        dialog.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                prefs.HideMenu(layTop, dialogInterface as Dialog, "slide")
            }
            true
        }

        prefs.ShowMenu(layTop, "slide")
        // Example: on a 1080-pixel-wide display the window becomes 1080 px wide, with its height
        // wrapping the layout.
        val width = activity.resources.displayMetrics.widthPixels
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
