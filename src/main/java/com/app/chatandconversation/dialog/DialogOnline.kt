/*
 * Opens a non-cancelable dialog listing online users picked by a server search built from the
 * current user's stored profile: same city, opposite gender, and an age window of ten years either
 * side with a floor of 15. OnlineDialog stores prefs and activity in lateinit fields, fills the
 * search fields, finds re_main, and calls GetSearch. GetSearch queues a Retrofit request, and its
 * callback builds array_search and hands it to SetSearch, which attaches a fresh adapter to
 * re_main. The callback reads prefs, activity and re_main, so all three must be set before
 * GetSearch runs.
 */
package com.app.chatandconversation.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.adapter.UserSearchAdapter
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.app.chatandconversation.model.UserSearch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogOnline {


    lateinit var prefs : Prefs
    lateinit var activity: Activity
    /**
     * Assigned only inside the success callback, and only when the server returns a non-empty
     * product list; SetSearch reads it, so calling SetSearch earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var array_search: ArrayList<UserSearch>
    lateinit var adapter_search: UserSearchAdapter
    lateinit var re_main : RecyclerView
    /**
     * These defaults are overwritten by OnlineDialog before any request is sent.
     */
    var city=""
    var gender=""
    var age_start=15
    var age_end=99

    fun OnlineDialog(pre:Prefs,act:Activity){

        activity=act
        prefs=pre

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_online)
        // Back and outside taps cannot close the dialog; only txt_close can, which also calls
        // prefs.SetOnline(true).
        dialog.setCancelable(false)
        val window=dialog.window
        if (window!=null){
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        city=prefs.GetCity().toString()
        // Picks the opposite gender: a stored value equal to the man string gives women, and any
        // other value, including null, gives man.
        gender = if (prefs.GetGender() == activity.getString(R.string.man)) {
            activity.getString(R.string.women)
        } else {
            activity.getString(R.string.man)
        }

        // GetAge must return a numeric string, since the `!!` and parseInt throw otherwise; for
        // example, age 20 gives 10, which is raised to 15, with an end of 30, and age 50 gives 40
        // to 60.
        age_start=Integer.parseInt(prefs.GetAge()!!)-10
        if (age_start<15){
            age_start=15
        }
        age_end=Integer.parseInt(prefs.GetAge()!!)+10


        re_main=dialog.findViewById(R.id.re_main)

        val txt_close=dialog.findViewById<TextView>(R.id.txt_close)
        txt_close.setOnClickListener {
            dialog.dismiss()
            prefs.SetOnline(true)
        }

        // The request is queued before show(), and the list fills in later on the main thread when
        // Retrofit delivers the response.
        GetSearch()


        val width = activity.resources.displayMetrics.widthPixels
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }


    fun GetSearch(){
        val api: ApiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        api.get_search_online(city, gender,age_start,age_end).enqueue(object :
            Callback<ServerData.UserSearch> {
            override fun onResponse(
                call: Call<ServerData.UserSearch>,
                response: Response<ServerData.UserSearch>
            ) {
                // Only HTTP 200 is processed; other codes toast the server message, while a 200
                // with status false or an empty product list changes nothing.
                if (response.code()==200){
                    if (response.body()!!.status==true){
                        if (response.body()!!.product.isNotEmpty()){
                            // A new list is built for each response, and entries whose id equals
                            // the current user's id are skipped; if every entry is the current
                            // user, SetSearch still runs with an empty list.
                            array_search= ArrayList()
                            for (i in 0 until response.body()!!.product.size){
                                val id=response.body()!!.product[i].id!!
                                if (id!=prefs.GetUserId()){
                                    val user = UserSearch()
                                    user.id=id
                                    user.online=response.body()!!.product[i].online
                                    user.username=response.body()!!.product[i].username!!
                                    user.pic=response.body()!!.product[i].profile!!
                                    user.age=response.body()!!.product[i].age!!
                                    user.city=response.body()!!.product[i].city!!
                                    user.dialog=true
                                    array_search.add(user)
                                }
                            }
                            SetSearch()
                        }
                    }
                }else{
                    App.ShowToastError(response.message())
                }

            }

            // Covers network and conversion failures: the throwable is logged and a generic
            // internet error is toasted.
            override fun onFailure(call: Call<ServerData.UserSearch>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(activity.getString(R.string.internet))
            }
        })
    }



    fun SetSearch(){

        // Each call creates a new layout manager and adapter, replacing whatever re_main showed
        // before.
        val layoutManager = LinearLayoutManager(activity)
        re_main.layoutManager = layoutManager
        adapter_search=UserSearchAdapter(activity,array_search)
        re_main.adapter= adapter_search
        // The two one-pixel scrolls cancel out, so the net offset is zero.
        re_main.smoothScrollBy(0,1)
        re_main.smoothScrollBy(0,-1)
    }


}
