/*
 * Builds a search-filter dialog with man/women switches, a city switch gated by subscription, and
 * an age range bar. The chosen values are kept in the class fields and passed as extras to the
 * Search activity, with type "order", when txt_search is tapped. The two gender listeners keep the
 * switches opposite each other. The city switch stores the user's city only when
 * prefs.GetSubscription() is true, and otherwise turns itself back off and opens DialogVip. As in
 * DialogImage, re_up starts invisible, with ShowMenu and HideMenu called on it in "slide" mode;
 * tapping re_up or pressing back calls HideMenu.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.app.chatandconversation.R
import com.app.chatandconversation.activity.Search
import com.app.chatandconversation.model.Prefs
import com.bikcrum.widget.RangeBar
import com.bikcrum.widget.interfaces.OnRangeChangeListener

class DialogOrder {


    /**
     * These are instance fields, so reusing one DialogOrder carries the previous city and age
     * values into the next OrderDialog call; only gender is reset there.
     */
    var city=""
    var gender=""
    var age_start=15
    var age_end=99


    fun OrderDialog(prefs:Prefs,activity: Activity){

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_order)
        dialog.setCancelable(true)
        val window=dialog.window
        if (window!=null){
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }



        val li_order=dialog.findViewById<LinearLayout>(R.id.li_order)
        // Registering an empty listener makes li_order clickable, so taps on it are consumed there
        // instead of reaching a clickable view around it such as re_up.
        li_order.setOnClickListener {  }


        val re_up=dialog.findViewById<RelativeLayout>(R.id.re_up)
        re_up.setOnClickListener {
            prefs.HideMenu(re_up,dialog,"slide")
        }
        re_up.visibility=View.INVISIBLE




        val sw_man=dialog.findViewById<Switch>(R.id.sw_man)
        val sw_women=dialog.findViewById<Switch>(R.id.sw_women)
        val sw_city=dialog.findViewById<Switch>(R.id.sw_city)

        // Gender starts as man whatever the user's own gender is.
        gender = activity.getString(R.string.man)
        sw_man.isChecked=true
        sw_women.isChecked=false

        // Setting isChecked inside these listeners re-fires the other switch's listener only when
        // its state actually changes; for example, unchecking man checks women, whose listener
        // sets gender to women and leaves both switches as they are. This keeps exactly one switch
        // on and gender matching it.
        sw_man.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked){
                gender = activity.getString(R.string.man)
                sw_man.isChecked=true
                sw_women.isChecked=false
            }else{
                gender = activity.getString(R.string.women)
                sw_man.isChecked=false
                sw_women.isChecked=true
            }
        }

        sw_women.setOnCheckedChangeListener { buttonView, isChecked ->


            if (isChecked){
                gender = activity.getString(R.string.women)
                sw_man.isChecked=false
                sw_women.isChecked=true
            }else{
                gender = activity.getString(R.string.man)
                sw_man.isChecked=true
                sw_women.isChecked=false
            }
        }


        // With a subscription, checking the switch stores the user's city and unchecking it clears
        // the city; without one, the switch is forced off, city is cleared, and DialogVip is shown
        // with the vip_order message.
        sw_city.setOnCheckedChangeListener { buttonView, isChecked ->
            if (prefs.GetSubscription()){
                city = if (isChecked) {
                    prefs.GetCity().toString()
                } else {
                    ""
                }
            }else{
                sw_city.isChecked=false
                city = ""
                val vip=DialogVip()
                vip.VipDialog(prefs,activity,activity.getString(R.string.vip_order))
            }
        }


        val txt_range=dialog.findViewById<TextView>(R.id.txt_range)
        val rangebar=dialog.findViewById<RangeBar>(R.id.rangebar)
        rangebar.setOnRangeChangeListener(object : OnRangeChangeListener {
            override fun onRangeChanged(
                rangeBar: RangeBar,
                leftPinValue: Int,
                rightPinValue: Int,
                isFromUser: Boolean
            ) {


                // Pin values are offsets from 15: pins 0 and 84 give 15 to 99, and pins 5 and 20
                // give 20 to 35. The field defaults apply until the bar first reports a change.
                age_start = leftPinValue+15
                age_end = rightPinValue+15

                txt_range.text = "از سن $age_start تا سن $age_end"

            }

            override fun onStartTrackingTouch(
                rangeBar: RangeBar,
                leftThumbIndex: Int,
                rightThumbIndex: Int
            ) {

            }

            override fun onStopTrackingTouch(
                rangeBar: RangeBar,
                leftThumbIndex: Int,
                rightThumbIndex: Int
            ) {

            }
        })




        val txt_search=dialog.findViewById<TextView>(R.id.txt_search)
        // The dialog is dismissed before Search starts; city is empty unless a subscribed user
        // turned sw_city on.
        txt_search.setOnClickListener {
            dialog.dismiss()

            val intent = Intent(activity, Search::class.java).apply {
                putExtra("type","order")
                putExtra("title", activity.getString(R.string.order))
                putExtra("age_start", age_start)
                putExtra("age_end", age_end)
                putExtra("city", city)
                putExtra("gender", gender)
            }
            activity.startActivity(intent)

        }



        // As in DialogImage, every key is consumed, and only the BACK key-up triggers HideMenu.
        dialog.setOnKeyListener{dialog2, keyCode, event ->
            if (keyCode==KeyEvent.KEYCODE_BACK && event.action==KeyEvent.ACTION_UP){
                prefs.HideMenu(re_up,dialog2 as Dialog,"slide")
            }
            true
        }

        prefs.ShowMenu(re_up,"slide")
        // The window is sized after setContentView to the full screen width and its content
        // height.
        val width = activity.resources.displayMetrics.widthPixels
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
