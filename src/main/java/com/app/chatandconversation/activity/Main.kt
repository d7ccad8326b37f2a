/*
 * Shows two server-backed lists, a horizontal strip of VIP users and a vertical list of chat
 * conversations, and keeps them current through a Socket.IO connection. onCreate wires the views,
 * connects the socket, fetches a Firebase token once notifications are allowed, and loads page 1
 * of each list. Scrolling near the end of a list asks for the next page; the isLoading_*,
 * active_*, insert_* and page_* fields decide whether a response replaces the list or appends to
 * it. Socket events change users' online state and move a chat with a new message to the top. A
 * per-chat menu dialog sends block, mute, report and delete requests. Each onResume rechecks the
 * subscription and new likes.
 */
package com.app.chatandconversation.activity

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.adapter.UserChatAdapter
import com.app.chatandconversation.adapter.VipAdapter
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.api.SocketHandler
import com.app.chatandconversation.dialog.DialogOnline
import com.app.chatandconversation.dialog.DialogRate
import com.app.chatandconversation.dialog.DialogRules
import com.app.chatandconversation.dialog.DialogSearch
import com.app.chatandconversation.dialog.DialogVip
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.app.chatandconversation.model.UserChat
import com.app.chatandconversation.model.VipInfo
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessaging
import com.joooonho.SelectableRoundedImageView
import com.nabilmh.lottieswiperefreshlayout.LottieSwipeRefreshLayout
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Main : AppCompatActivity() {
    lateinit var mSocket: Socket
    lateinit var handler: Handler
    lateinit var btn_dialog: Button
    lateinit var img_search: ImageView
    lateinit var img_setting: ImageView
    lateinit var img_shop:ImageView
    lateinit var re_online: RecyclerView
    lateinit var re_main: RecyclerView
    /**
     * Lists the adapters display, filled in place by the socket listeners. A first-page response
     * assigns a fresh ArrayList, and SetChat or SetVip then builds a new adapter over it.
     */
    lateinit var array_vip:ArrayList<VipInfo>
    lateinit var array_chat:ArrayList<UserChat>
    lateinit var adapter_vip: VipAdapter
    lateinit var adapter_chat: UserChatAdapter
    /**
     * A companion function, so it can be called without a Main instance.
     */
    companion object{

        /**
         * Sends this device's push token to the server, paired with the login token read from the
         * "Prefs" preferences file. A missing login token is sent as "". Both the response and any
         * failure are ignored.
         */
        fun SetDeviceId(device_id:String){
            val pref= App.context.getSharedPreferences("Prefs",AppCompatActivity.MODE_PRIVATE)
            val token=pref.getString("token","")
            val apiInterface=RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
            apiInterface.set_device_id(token,device_id).enqueue(object  : Callback<ServerData.Message>{
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {

                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {

                }

            })
        }

    }
    /**
     * Paging state for the VIP strip. isLoading_vip blocks scroll-triggered loads while a request
     * is pending. active_vip is true once an adapter exists, so responses append rather than
     * replace. insert_vip is the list size before the pending page, and page_vip is the 1-based
     * page to request.
     */
    var isLoading_vip=true
    var active_vip=false
    var insert_vip=0
    var page_vip=1
    /**
     * Paging state for the chat list, with the same meanings as the VIP fields above.
     */
    var isLoading_chat=true
    var active_chat=false
    var insert_chat=0
    var page_chat=1
    /**
     * Stops a second set_chat request from starting while one is pending. SendChat clears it, and
     * every outcome of that request sets it back to true.
     */
    var sendMessage=true
    lateinit var progress: ProgressBar
    lateinit var swipeRefreshLayout: LottieSwipeRefreshLayout
    lateinit var prefs: Prefs
    lateinit var txt_message: TextView
    /**
     * Id of the user shown in the like banner. GetLike sets it and the img_profile click opens
     * that profile.
     */
    var userId= ""
    lateinit var li_like:LinearLayout
    lateinit var img_close:ImageView
    lateinit var img_profile: SelectableRoundedImageView
    lateinit var re_notif:RelativeLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs= Prefs()
        prefs.Main(this)
        re_notif=findViewById(R.id.re_notif)
        // The like banner stays hidden until GetLike finds a like to show.
        re_notif.visibility= View.GONE
        img_close=findViewById(R.id.img_close)
        img_close.setOnClickListener {
            re_notif.visibility= View.GONE
        }
        img_profile=findViewById(R.id.img_profile)
        img_profile.setOnClickListener {
            val intent=Intent(this, ProfileUser::class.java)
            intent.putExtra("id",userId)
            startActivity(intent)
        }
        txt_message=findViewById(R.id.txt_message)
        li_like=findViewById(R.id.li_like)
        li_like.setOnClickListener {
            startActivity(Intent(this, Setting::class.java))
        }
        btn_dialog=findViewById(R.id.btn_dialog)
        // Hidden until the socket's connect listener makes it visible.
        btn_dialog.visibility=View.GONE
        btn_dialog.setOnClickListener {
            DialogOnline().OnlineDialog(prefs,this)

        }
        // listener for SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        // Pull-to-refresh reloads both lists from page 1, the VIP list 300 ms after the chat list.
        // The spinner is turned off after 2 s whether or not the responses have arrived.
        swipeRefreshLayout.setOnRefreshListener {

            Handler().postDelayed(Runnable {
                RestartVip() }, 300)
            RestartChat()
            Handler().postDelayed(Runnable {
                swipeRefreshLayout.isRefreshing = false }, 2000)
        }
        progress=findViewById(R.id.progress)
        re_main=findViewById(R.id.re_main)
        re_online=findViewById(R.id.re_online)
        img_search=findViewById(R.id.img_search)
        img_search.setOnClickListener {
           DialogSearch().SearchDialog(prefs,this)
        }
        img_setting=findViewById(R.id.img_setting)
        img_setting.setOnClickListener {
            startActivity(Intent(this, Setting::class.java))
        }
        img_shop=findViewById(R.id.img_shop)
        img_shop.setOnClickListener {
            startActivity(Intent(this, Shop::class.java))
        }
        array_chat= ArrayList()
        array_vip= ArrayList()
        // Created on the main thread, so its Looper is the UI one. It must exist before
        // ConnectSocket, because every socket listener posts its UI work through it.
        handler= Handler()
        ConnectSocket()
        // From Android 13 on, notifications need a runtime permission, and the token is fetched
        // only once it is granted. On older versions the token is fetched straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Permissions.check(this/*context*/, Manifest.permission.POST_NOTIFICATIONS, null, object : PermissionHandler() {
                override fun onGranted() {

                    GetTokenFirebase()
                }
            })
        }
        else{
            GetTokenFirebase()
        }
        // Opens the Profile screen only on the first launch, then records that it was shown.
        if(!prefs.GetProfileShow()){
            prefs.SetProfileShow(true)
            startActivity(Intent(this,Profile::class.java))
        }
        // The VIP list starts 300 ms after the chat request below.
        Handler().postDelayed(Runnable {
            RestartVip()}, 300)
        // The list loads here; onResume reloads it only when coming back to this Main from a Chat
        App.activity="Main"
        RestartChat()
    }
    /**
     * Gets the Firebase messaging token asynchronously. A failed task is only logged; a success
     * passes the token to SetDeviceId.
     */
    fun GetTokenFirebase(){
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(ContentValues.TAG, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            SetDeviceId(task.result)
        }
    }
    /**
     * Runs on each socket "connect" event and moves its work to the main thread. It registers this
     * user's id as "nickname" unless the stored id is "0". If the stored online flag is off, it
     * opens the online dialog after 2 s. It reveals btn_dialog and, while fewer than 5 likes are
     * recorded, sends SetLike.
     */
    var handlerConnect= Emitter.Listener {
        handler.post(Runnable {
            Log.e(App.logName,"Connect")
            if(prefs.GetUserId()!="0") {
                mSocket.emit("nickname", prefs.GetUserId())
            }
            if(!prefs.GetOnline()){
                Handler().postDelayed(Runnable {
                    DialogOnline().OnlineDialog(prefs,this) }, 2000)
            }
            btn_dialog.visibility=View.VISIBLE
            if(prefs.GetLikeCount()<5) {
                SetLike()
            }
        })
    }
    /**
     * Listeners are attached before connect(), so the first "connect" event is not missed.
     */
    fun ConnectSocket(){
        SocketHandler.setSocket()
        mSocket= SocketHandler.getSocket()
        mSocket.on("connect",handlerConnect)
        mSocket.on("disconnect_user",handlerDisconnectUser)
        mSocket.on("connect_user",handlerConnectUser)
        mSocket.on("chat",handlerChat)
        mSocket.connect()

    }
    /**
     * Marks a user offline when the server emits "disconnect_user". The payload's first argument
     * is a JSONObject with "id". Chats match on user_id and VIP entries on id, and only the first
     * match in each list changes.
     */
    var handlerDisconnectUser= Emitter.Listener {
        // The payload is read on the socket thread; the lists are touched only inside the posted
        // Runnable on the main thread.
        val data = it[0] as JSONObject
        handler.post(Runnable {
            val id=data.getString("id")
            for (i in 0 until array_chat.size){
                if(array_chat[i].user_id==id){
                    array_chat[i].online=0
                    adapter_chat.notifyItemChanged(i)
                    break
                }
            }
            for (i in 0 until array_vip.size){
                if(array_vip[i].id==id){
                    array_vip[i].online=0
                    adapter_vip.notifyItemChanged(i)
                    break
                }
            }
        })
    }
    /**
     * Mirror of handlerDisconnectUser for "connect_user": sets online to 1 on the first match in
     * each list.
     */
    var handlerConnectUser= Emitter.Listener {
        val data = it[0] as JSONObject
        handler.post(Runnable {
            val id=data.getString("id")
            for (i in 0 until array_chat.size){
                if(array_chat[i].user_id==id){
                    array_chat[i].online=1
                    adapter_chat.notifyItemChanged(i)
                    break
                }
            }
            for (i in 0 until array_vip.size){
                if(array_vip[i].id==id){
                    array_vip[i].online=1
                    adapter_vip.notifyItemChanged(i)
                    break
                }
            }
        })
    }
    /**
     * Handles an incoming "chat" event, whose payload fields are my_id (sender), data (time) and
     * message. The sender's row gets one more unseen message and the new preview and time, then
     * moves to the top. For example, a row at index 3 goes to 0 and rows 0 to 2 shift to 1 to 3.
     * Senders who are not in the loaded list are ignored.
     */
    var handlerChat= Emitter.Listener {
        val data = it[0] as JSONObject
        handler.post(Runnable {
            val user_id=data.getString("my_id")
            val time=data.getString("data")
            val message=data.getString("message")
            for (i in 0 until array_chat.size){
                if(array_chat[i].user_id==user_id){
                    array_chat[i].unseen=array_chat[i].unseen+1
                    array_chat[i].message=message
                    array_chat[i].data=time
                    array_chat.add(0,array_chat.removeAt(i))
                    adapter_chat.notifyItemMoved(i,0)
                    adapter_chat.notifyDataSetChanged()
                    break
                }
            }

        })
    }
    /**
     * Requests chat page page_chat for this user and decides whether to rebuild or extend the
     * list. A 200 response hides the first-load progress bar. A non-empty page either starts a new
     * list (active_chat false) or appends to the current one, then calls SetChat or UpdateChat. An
     * empty page leaves isLoading_chat true, so scrolling requests no more pages until
     * RestartChat.
     */
    fun GetUserChat(){
        val apiInterface=
            RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_user_chat(page_chat,prefs.GetUserId()).enqueue(object : Callback<ServerData.UserChat>{
            override fun onResponse(call: Call<ServerData.UserChat>, response: Response<ServerData.UserChat>) {
                if(response.code()==200){
                    progress.visibility=View.GONE
                    if(response.body()!!.status==true) {
                        if (response.body()!!.product.isNotEmpty()) {
                            // A first page or refresh swaps in a new list object; SetChat then
                            // builds a new adapter over it.
                            if (!active_chat) {
                                array_chat = ArrayList()
                            }
                            val user = response.body()!!.product
                            for (i in user.indices) {
                                // Every field read with !! throws if the server sends null, and
                                // the throw aborts the whole callback.
                                val user_id = user[i].user_id!!
                                val id = user[i].id!!
                                val chat = UserChat()
                                chat.id = id
                                chat.user_id = user_id
                                chat.online = user[i].online
                                chat.vip = user[i].vip
                                chat.username = user[i].username!!
                                chat.pic = user[i].profile!!
                                chat.message = user[i].message!!
                                chat.data= user[i].data!!
                                chat.unseen = user[i].unseen
                                chat.type=user[i].type!!
                                chat.room=user[i].room!!
                                array_chat.add(chat)
                            }
                            // A page with more than 4 rows sets the CountMess flag, which SendChat
                            // checks. Once, while the stored string is empty, it also saves the
                            // first four user ids of the loaded list joined by commas. For
                            // example, ids a,b,c,d,e give "a,b,c,d".
                            if(user.size>4 ){
                                prefs.SetCountMess(true)
                                if(prefs.GetArrayUser()==""){
                                    var id=""
                                    // 0..3 is inclusive, so four ids; the check above guarantees
                                    // at least five rows exist.
                                    for(i in 0..3){
                                        id = if (id==""){
                                            array_chat[i].user_id
                                        } else{
                                            "$id,${array_chat[i].user_id}"
                                        }
                                    }
                                    prefs.SetArrayUser(id)
                                }

                            }
                            if (active_chat) {
                                UpdateChat()
                            } else {
                                SetChat()
                            }
                        }
                    }
                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    // Only a later page rolls back its page number and unlocks scrolling so the
                    // page can be asked for again. A failed first page leaves isLoading_chat true.
                    if (active_chat) { page_chat--; isLoading_chat=false }
                }
            }

            override fun onFailure(call: Call<ServerData.UserChat>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                // A later page that fails is asked for again on the next scroll
                if (active_chat) { page_chat--; isLoading_chat=false }

            }
        })
    }
    /**
     * Attaches a new layout manager and adapter over array_chat and adds the scroll listener that
     * drives paging. It then unlocks loading and marks the list active, so later responses append.
     */
    fun SetChat(){
        val manager= LinearLayoutManager(this)
        re_main.layoutManager=manager
        adapter_chat= UserChatAdapter(this,array_chat)
        re_main.adapter=adapter_chat
        re_main.smoothScrollBy(0, 1)
        re_main.smoothScrollBy(0, -1)
        re_main.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount=manager.childCount
                val totalItemCount=manager.itemCount
                val firstVisibleItemPosition=manager.findFirstVisibleItemPosition()
                if(!isLoading_chat){
                    // Loads when the first visible position comes within 5 of the last possible
                    // first position. For example, with 20 items and 6 visible, 14 <= first + 5
                    // fires once the first visible item is at position 9 or beyond.
                    if((totalItemCount-visibleItemCount)<=(firstVisibleItemPosition+5)){
                        // Recorded before the request so UpdateChat knows where the new rows
                        // start.
                        insert_chat=array_chat.size
                        isLoading_chat=true
                        page_chat++
                        GetUserChat()
                    }
                }
            }
        })
        // Set only after the adapter exists, because socket listeners and UpdateChat both use
        // adapter_chat.
        isLoading_chat=false
        active_chat=true
    }
    /**
     * Resets paging to page 1 and locks scrolling, so the next response replaces the list and
     * SetChat rebuilds the adapter.
     */
    fun RestartChat(){
        active_chat=false
        page_chat=1
        isLoading_chat=true
        insert_chat=0
        GetUserChat()
    }
    fun UpdateChat(){
        // Announces only the appended rows. For example, insert_chat 20 and size 35 notify 15 rows
        // inserted at 20.
        adapter_chat.notifyItemRangeInserted(insert_chat,array_chat.size-insert_chat)
        isLoading_chat=false
    }

    /**
     * VIP counterpart of GetUserChat: requests page page_vip without a user id and follows the
     * same replace-or-append, rollback and empty-page rules. It does not touch the progress bar.
     */
    fun GetVip(){
        val apiInterface=RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_vip(page_vip).enqueue(object : Callback<ServerData.Vip>{
            override fun onResponse(call: Call<ServerData.Vip>, response: Response<ServerData.Vip>) {
                if(response.code()==200){
                    if(response.body()!!.status==true) {
                        if (response.body()!!.product.isNotEmpty()) {
                            if (!active_vip) {
                                array_vip = ArrayList()
                            }
                            val user = response.body()!!.product
                            for (i in user.indices) {
                                val id = user[i].id!!
                                val vip = VipInfo()
                                vip.id = id
                                vip.online = user[i].online
                                vip.username = user[i].username!!
                                vip.pic = user[i].profile!!
                                array_vip.add(vip)
                            }
                            if (active_vip) {
                                UpdateVip()
                            } else {
                                SetVip()
                            }
                        }

                    }
                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    if (active_vip) { page_vip--; isLoading_vip=false }
                }
            }

            override fun onFailure(call: Call<ServerData.Vip>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                if (active_vip) { page_vip--; isLoading_vip=false }
            }

        })
    }
    /**
     * Attaches a horizontal manager and adapter for the VIP strip. Only subscribers get a paging
     * scroll listener. For everyone else the list stays at page 1, and its last entry is flagged
     * vip and redrawn. GetVip calls this only after a non-empty page, so size - 1 is a valid
     * index.
     */
    fun SetVip(){
        val manager= LinearLayoutManager(this,RecyclerView.HORIZONTAL,false)
        re_online.layoutManager=manager
        adapter_vip= VipAdapter(this,array_vip)
        re_online.adapter=adapter_vip
        re_online.smoothScrollBy(0, 1)
        re_online.smoothScrollBy(0, -1)
        if(prefs.GetSubscription()){
            re_online.addOnScrollListener(object: RecyclerView.OnScrollListener(){
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val visibleItemCount=manager.childCount
                    val totalItemCount=manager.itemCount
                    val firstVisibleItemPosition=manager.findFirstVisibleItemPosition()
                    if(!isLoading_vip){
                        if((totalItemCount-visibleItemCount)<=(firstVisibleItemPosition+5)){
                            insert_vip=array_vip.size
                            isLoading_vip=true
                            page_vip++
                            GetVip()
                        }
                    }
                }
            })
        }
        else{
            array_vip[array_vip.size-1].vip=true
            adapter_vip.notifyItemChanged(array_vip.size-1)
        }
        isLoading_vip=false
        active_vip=true
    }
    /**
     * Opens the VIP dialog with the vip_list text.
     */
    fun Vip(){
        DialogVip().VipDialog(prefs,this,getString(R.string.vip_list))
    }
    /**
     * Same reset as RestartChat, for the VIP strip.
     */
    fun RestartVip(){
        active_vip=false
        page_vip=1
        isLoading_vip=true
        insert_vip=0
        GetVip()
    }
    /**
     * Same range notification as UpdateChat, using insert_vip.
     */
    fun UpdateVip(){
        adapter_vip.notifyItemRangeInserted(insert_vip,array_vip.size-insert_vip)
        isLoading_vip=false
    }
    /**
     * Sends the login token and the notification flag (1 when GetPushNew is true, else 0), then
     * stores whether the user has a subscription. An empty subscription string means none.
     * Otherwise the first space-separated word is read as an Int, and App.sub180 is true only
     * above 31: "90 ..." gives true and "30 ..." gives false. A non-numeric first word throws
     * NumberFormatException, and a status other than true leaves the stored values as they were.
     */
    fun GetSubscription(){
        val token=prefs.GetToken()
        val notif_off= if(prefs.GetPushNew()) 1 else 0
        val apiInterface=RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_subscription(token,notif_off).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    if(response.body()!!.status==true) {
                        if (response.body()!!.subscription == "") {
                            prefs.SetSubscription(false)
                            App.sub180 = false
                        } else {
                            prefs.SetSubscription(true)

                            // A null subscription fails the "" check above and then throws here on
                            // !!.
                            val sub=response.body()!!.subscription!!.split(" ")
                            App.sub180 = sub[0].toInt() > 31

                        }
                    }
                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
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
     * Builds the long-press menu for one chat, given the other user's id, the room and the chat
     * type. The menu starts invisible and prefs.ShowMenu fades it in. Each action fades it out
     * through prefs.HideMenu and fires its request; block sends its request before the fade.
     */
    fun DialogMenu(id:String,room:String,type:String){
        val dialog= Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_menu_main)
        dialog.setCancelable(true)
        val window: Window? = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val re_menu=dialog.findViewById<RelativeLayout>(R.id.re_menu)
        re_menu.visibility=View.INVISIBLE
        val  li_see_profile=dialog.findViewById<LinearLayout>(R.id.li_see_profile)
        li_see_profile.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            val intent=Intent(this, ProfileUser::class.java)
            intent.putExtra("id",id)
            startActivity(intent)
        }
        val li_bell_slash=dialog.findViewById<LinearLayout>(R.id.li_bell_slash)
        li_bell_slash.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            UpdatePushChat(id)
        }
        val li_user_slash=dialog.findViewById<LinearLayout>(R.id.li_user_slash)
        li_user_slash.setOnClickListener {
            SetBlock(id)
            prefs.HideMenu(re_menu,dialog,"fade")
        }
        val li_location=dialog.findViewById<LinearLayout>(R.id.li_location)
        li_location.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            Report(id,room)
        }
        val li_trash_check=dialog.findViewById<LinearLayout>(R.id.li_trash_check)
        li_trash_check.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            DeleteChat(room,type,id)
        }
        val li_trash_clock=dialog.findViewById<LinearLayout>(R.id.li_trash_clock)
        li_trash_clock.setOnClickListener {
            prefs.HideMenu(re_menu,dialog,"fade")
            DeleteHistory(room,type,id)
        }
        // On the back key's release the menu fades out.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { di, i, keyEvent ->
            if (i == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP)
                prefs.HideMenu(re_menu,di as Dialog,"fade")
            // Returns true for every key event, so keys, back included, never reach the dialog's
            // default handling; closing goes through HideMenu.
            true
        })
        prefs.ShowMenu(re_menu,"fade")
        val width = resources.displayMetrics.widthPixels
        // Sizes the window after setContentView, so the menu spans the full screen width.
        window?.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
    /**
     * Blocks the given user. Any 200 response shows the server's message as a success, whatever
     * its status field holds.
     */
    fun SetBlock(id:String){
        val apiInterface=
            RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.set_block(prefs.GetUserId(),id).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    App.ShowToastSuccess("${response.body()!!.message}")

                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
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
     * Clears a chat's history on the server. On success the first row for that user keeps its
     * place but loses its preview, time and unseen count.
     */
    fun DeleteHistory(room:String,type:String,id:String){
        val apiInterface=
            RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.delete_history(room,type).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    if(response.body()!!.status==true) {
                        for (i in 0 until array_chat.size) {
                            if (array_chat[i].user_id == id) {
                                array_chat[i].message=""
                                array_chat[i].data=""
                                array_chat[i].unseen = 0
                                adapter_chat.notifyItemChanged(i)
                                break
                            }
                        }
                    }
                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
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
     * Deletes the chat on the server. On success the first row for that user is removed from the
     * list.
     */
    fun DeleteChat(room:String,type:String,id:String){
        val apiInterface=
            RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.delete_chat(room,type).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    if(response.body()!!.status==true) {
                        for (i in 0 until array_chat.size) {
                            if (array_chat[i].user_id == id) {
                                array_chat.removeAt(i)
                                adapter_chat.notifyItemRemoved(i)
                                adapter_chat.notifyDataSetChanged()
                                break
                            }
                        }
                    }
                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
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
     * Reports the user in this room. On a 200 response the server's message appears as a success
     * or an error, depending on its status.
     */
    fun Report(id:String,room:String){
        val apiInterface=
            RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.report(prefs.GetUserId(),id,room).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    if(response.body()!!.status==true) {

                        App.ShowToastSuccess("${response.body()!!.message}")
                    }
                    else {
                        App.ShowToastError("${response.body()!!.message}")
                    }
                }
                else{
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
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
     * Toggles push notifications for chats with this user. Non-200 responses are ignored without a
     * toast.
     */
    fun UpdatePushChat(id:String){
        val apiInterface=RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.update_push_chat(prefs.GetUserId(),id).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    if(response.body()!!.status==true) {
                        App.ShowToastSuccess("${response.body()!!.message}")
                    }
                    else {
                        App.ShowToastError("${response.body()!!.message}")
                    }
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }

        })
    }
    /**
     * Opens a chat with the given user after the server creates or finds its room. Without a
     * subscription, and once CountMess is set, the VIP dialog shows instead. The user's own id is
     * ignored. On success Chat starts with the id and the room and type the server returned.
     */
    fun SendChat(id:String){
        if(prefs.GetCountMess() && !prefs.GetSubscription()){
            DialogVip().VipDialog(prefs,this,getString(R.string.vip_chat_user))
        }
        else{
            if(id!=prefs.GetUserId()){
                if(sendMessage){
                    sendMessage=false
                    val apiInterface=
                        RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
                    apiInterface.set_chat(prefs.GetUserId(),id).enqueue(object : Callback<ServerData.Message>{
                        override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                            if(response.code()==200){

                                sendMessage=true
                                if(response.body()!!.status==true) {
                                    val intent=Intent(this@Main, Chat::class.java)
                                    intent.putExtra("id",id)
                                    intent.putExtra("room",response.body()!!.room)
                                    intent.putExtra("type",response.body()!!.type)
                                    startActivity(intent)
                                }
                                else {
                                    App.ShowToastError("${response.body()!!.message}")
                                }
                            }
                            else {
                                sendMessage=true
                                Log.e(App.logName, response.message())
                                Log.e(App.logName, response.code().toString())
                                App.ShowToastError(response.message())
                            }
                        }

                        override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                            Log.e(App.logName, t.toString())
                            App.ShowToastError(getString(R.string.internet))
                            sendMessage=true
                        }
                    })
                }
            }
        }
    }
    /**
     * Compares the server's like count with the stored one and fetches likes only when the server
     * has more. Failures are only logged.
     */
    fun GetCountLike(){
        val  apiInterface=RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_count_like(prefs.GetUserId()).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.code()==200){
                    if(prefs.GetLikeCount()<response.body()!!.user_count){
                        GetLike(response.body()!!.user_count)
                    }
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }
    /**
     * Fetches page 1 of likes and fills the banner from the last entry of the page. The new count
     * is stored only when the page is non-empty, so an empty page lets the next GetCountLike try
     * again.
     */
    fun GetLike(user_count: Int){
        val apiInterface=
            RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_like(1,prefs.GetUserId()).enqueue(object : Callback<ServerData.GetLike>{
            override fun onResponse(call: Call<ServerData.GetLike>, response: Response<ServerData.GetLike>) {
                // Glide refuses a Main that closed while the likes were on their way
                if(isDestroyed) return
                if(response.code()==200){
                    if(response.body()!!.status==true){
                        if(response.body()!!.product.isNotEmpty()){
                            prefs.SetLikeCount(user_count)
                            val product=response.body()!!.product
                            userId=product[product.size-1].user_id!!
                            txt_message.text= "${product[product.size-1].username!!} از شما خوشش آمده است! 💖 "
                            Glide.with(this@Main).load(product[product.size-1].profile!!).into(img_profile)
                            re_notif.visibility=View.VISIBLE
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ServerData.GetLike>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }
    /**
     * Sends a like request with this user's gender and id; the result is only logged. The connect
     * listener calls it while fewer than 5 likes are recorded.
     */
    fun SetLike(){
        val apiInterface=RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.set_like_main(prefs.GetGender(),prefs.GetUserId()).enqueue(object : Callback<ServerData.Message>{
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if(response.body()?.status == true){
                    Log.e(App.logName,"Liked")
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }
    /**
     * Reloads the chat list only when returning from Chat, which sets App.activity to "Chat".
     * Every resume checks the subscription and new likes 500 ms later. The rules dialog shows
     * once, after the profile screen has been shown.
     */
    override fun onResume() {
        super.onResume()
        if(App.activity=="Chat"){
            App.activity="Main"
            RestartChat()
        }
        Handler().postDelayed(Runnable {
            GetSubscription()
            GetCountLike()
        }, 500)
        if( prefs.GetProfileShow() && !prefs.GetRules()){
            prefs.SetRules(true)
           DialogRules().RulesDialog(prefs,this,false)
        }
    }

    /**
     * Disconnects the socket and bumps the counter that onBackPressed compares.
     */
    override fun onDestroy() {
        mSocket.disconnect()
        prefs.SetRateCount()
        super.onDestroy()
    }

    /**
     * After more than 2 counted sessions, back closes the screen only if the user has rated.
     * Otherwise it opens the rate dialog and stays.
     */
    override fun onBackPressed() {
        if(prefs.GetRateCount()>2){
            if(prefs.GetRate()){
                finish()
            }
            else{
                DialogRate().RateDialog(prefs,this)
            }
        }
        else{
            finish()
        }
    }

    /**
     * Wraps the base context with ViewPump so its interceptors apply to every view inflated here;
     * a null context throws on !!.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
