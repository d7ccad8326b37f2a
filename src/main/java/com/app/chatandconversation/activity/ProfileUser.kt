/*
 * Shows another user's profile and lets the current user like or unlike them or open a chat with
 * them. onCreate reads that user's id from the intent and wires the click handlers. onResume
 * fetches the like state at once and the profile details 200 ms later. Each action is an enqueued
 * Retrofit call whose callback rewrites the shared fields like, active and profile and the views.
 * A like tap flips the icon before the request, and the server's answer then sets the final state.
 */
package com.app.chatandconversation.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.dialog.DialogVip
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileUser : AppCompatActivity() {

    lateinit var txt_name: TextView
    lateinit var txt_info: TextView
    lateinit var txt_data: TextView
    lateinit var img_profile: ImageView
    lateinit var img_more: ImageView
    lateinit var img_back: ImageView
    lateinit var img_favorite: ImageView
    /**
     * Tracks whether the favorite icon is filled; a tap flips it, then GetMyLike, SetLike or
     * DisLike overwrite it from the server status.
     */
    var like=false
    lateinit var prefs: Prefs
    /**
     * Holds the other user's id from the intent; every action compares it with prefs.GetUserId()
     * so nothing runs on one's own profile.
     */
    var id="0"
    lateinit var re_menu: RelativeLayout
    lateinit var re_comment: RelativeLayout
    lateinit var txt_send: TextView
    /**
     * False only while a SendChat request is in flight; both chat buttons check it, so repeated
     * taps cannot start a second request.
     */
    var active=true
    var block=false
    var profile=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_user)
        prefs= Prefs()
        prefs.Main(this)

        // extras!! throws when the intent carries no extras, and a missing "id" key becomes the
        // text "null" through the string template.
        id= "${intent.extras!!.getString("id")}"
        re_comment=findViewById(R.id.re_comment)
        // re_comment and txt_send run the same gate: when GetCountMess() is true and the user has
        // no subscription, a DialogVip is shown instead of SendChat.
        re_comment.setOnClickListener {
            if (active){
                if (prefs.GetCountMess() && !prefs.GetSubscription()){
                    val dialogVip=DialogVip()
                    dialogVip.VipDialog(prefs,this,getString(R.string.vip_chat_user))
                }else{
                    SendChat()
                }

            }
        }
        img_favorite=findViewById(R.id.img_favorite)
        img_favorite.setOnClickListener {
            if (id != prefs.GetUserId()) {
                // The icon and flag change before the request so the tap shows at once;
                // setImageResource(0) clears the image rather than loading a drawable.
                if (like) {
                    img_favorite.setImageResource(0)
                    like = false
                    DisLike()
                } else {
                    like = true
                    img_favorite.setImageResource(R.drawable.android_favorite_1)
                    SetLike()
                }
            }
        }
        re_menu=findViewById(R.id.re_menu)
        // The menu starts hidden; img_more fades it in, and tapping the menu itself fades it out.
        re_menu.visibility=View.INVISIBLE
        re_menu.setOnClickListener {
            prefs.HideMenu(re_menu,null,"fade")
        }
        img_more=findViewById(R.id.img_more)
        img_more.setOnClickListener {
            prefs.ShowMenu(re_menu,"fade")
        }
        img_back=findViewById(R.id.img_back)
        img_back.setOnClickListener {
            finish()
        }
        txt_info=findViewById(R.id.txt_info)
        txt_data=findViewById(R.id.txt_data)
        txt_name=findViewById(R.id.txt_name)
        img_profile=findViewById(R.id.img_profile)
        txt_send=findViewById(R.id.txt_send)
        txt_send.setOnClickListener {
            if (active){
                if (prefs.GetCountMess() && !prefs.GetSubscription()){
                    val dialogVip=DialogVip()
                    dialogVip.VipDialog(prefs,this,getString(R.string.vip_chat_user))
                }else{
                    SendChat()
                }

            }
        }

    }

    /**
     * Opens or creates a chat with this user: on status true the Chat screen starts with the id
     * plus the room and type sent back by the server, otherwise the server message is shown as an
     * error.
     */
    fun SendChat(){
        if (id != prefs.GetUserId()) {
            // Cleared before the call and set back to true in each outcome (200, other codes and
            // failure), so the buttons work again whatever happens.
            active=false
            Log.e(App.logName,prefs.GetUserId())
            Log.e(App.logName,id)
            val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
            apiInterface.set_chat(prefs.GetUserId(),id )
                .enqueue(object : Callback<ServerData.Message> {
                    override fun onResponse(
                        call: Call<ServerData.Message>,
                        response: Response<ServerData.Message>
                    ) {
                        if (response.code() == 200) {
                            active=true
                            // body()!! throws if a 200 response comes without a body.
                            val data = response.body()!!
                            if (data.status==true) {

                                val intent=Intent(this@ProfileUser,Chat::class.java)
                                intent.putExtra("id",id)
                                intent.putExtra("room",data.room)
                                intent.putExtra("type",data.type)
                                startActivity(intent)


                            }else{
                                App.ShowToastError("${data.message}")
                            }
                        } else {
                            active=true
                            Log.e(App.logName, response.message())
                            Log.e(App.logName, "${response.code()}")
                            App.ShowToastError(response.message())
                        }
                    }

                    override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                        Log.e(App.logName, t.toString())
                        App.ShowToastError(getString(R.string.internet))
                        active=true
                    }

                })
        }
    }

    /**
     * Fills the name, picture, last-seen text and info block from one get_info call; a status of
     * false shows only the server message and leaves the views as they are.
     */
    fun GetInfo(){
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_info(id).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(
                call: Call<ServerData.Message>,
                response: Response<ServerData.Message>
            ) {
                // Glide refuses a screen that closed while the answer was on its way
                if (isDestroyed) return
                if (response.code() == 200) {
                    val data = response.body()!!
                    if (data.status==true) {
                        txt_name.text=data.username
                        // Kept in profile so the URL outlives this callback. A null profile becomes
                        // the text "null".
                        profile=data.profile.toString()
                        Glide.with(this@ProfileUser).load(profile).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC ).into(img_profile)
                        var day=data.data

                        // If the data text contains either seconds marker, the fixed R.string.data
                        // text is shown; otherwise the value sits between R.string.data1 and
                        // R.string.pish, so "5 min" gives data1 + " 5 min " + pish. A null value
                        // prints as "null".
                        if (day.toString().contains("ثانیه") || day.toString().contains("sec")){
                            txt_data.text = getString(R.string.data)
                        }else{
                            txt_data.text = getString(R.string.data1) + " " +day+ " " + getString(R.string.pish)

                        }

                        // Four lines: username, city, the age label with the age, and bio; any
                        // null field appears as the text "null".
                        txt_info.text=data.username + "\n" + data.city +
                                "\n" + getString(R.string.age) + " " + data.age + "\n" + data.bio
                    }else{
                        App.ShowToastError("${data.message}")
                    }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, "${response.code()}")
                    App.ShowToastError(response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }



    /**
     * Asks whether the current user already likes this profile; status true fills the icon and
     * anything else clears it. A non-200 reply or a failure leaves like and the icon as they were.
     */
    fun GetMyLike(){
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_mylike(prefs.GetUserId(),id)
            .enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {
                    if (response.code() == 200) {
                        val data = response.body()!!
                        if (data.status==true) {
                            like=true
                            img_favorite.setImageResource(R.drawable.android_favorite_1)
                        }else{
                            like=false
                            img_favorite.setImageResource(0)

                        }
                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, "${response.code()}")
                        App.ShowToastError(response.message())
                    }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                }

            })
    }

    /**
     * The server status decides the final state, so a false status undoes the fill made by the
     * tap; the server message is shown as a success toast either way.
     */
    fun SetLike(){
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.set_like(prefs.GetUserId(),id )
            .enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {
                    if (response.code() == 200) {
                        val data = response.body()!!
                        if (data.status==true) {
                            like=true
                            img_favorite.setImageResource(R.drawable.android_favorite_1)
                        }else{
                            like=false
                            img_favorite.setImageResource(0)

                        }
                        App.ShowToastSuccess("${data.message}")
                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, "${response.code()}")
                        App.ShowToastError(response.message())
                    }
                }

                // On failure the state set by the tap is kept, so the icon can show a like the
                // server never stored.
                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                }
            })
    }

    /**
     * Only status true changes anything here; with false the cleared icon and like=false set by
     * the tap remain, and no toast appears.
     */
    fun DisLike(){
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.remove_like(prefs.GetUserId(),id)
            .enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {
                    if (response.code() == 200) {
                        val data = response.body()!!
                        if (data.status==true) {
                            like=false
                            img_favorite.setImageResource(0)
                            App.ShowToastSuccess("${data.message}")
                        }
                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, "${response.code()}")
                        App.ShowToastError(response.message())
                    }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                }
            })
    }


    /**
     * Runs on every return to the screen, so the like state and details refresh after coming back
     * from Chat.
     */
    override fun onResume() {
        super.onResume()
        GetMyLike()
        // Handler() takes the looper of the calling thread, here the main one, so GetInfo runs on
        // the UI thread 200 ms later; the isDestroyed check in its callback covers the screen
        // closing in between.
        Handler().postDelayed({
            GetInfo()
        },200)
    }

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this screen's
     * views; newBase!! throws if the system passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
