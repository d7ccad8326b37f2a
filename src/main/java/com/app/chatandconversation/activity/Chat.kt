/*
 * Runs one conversation screen: the other user's id, the room and a type come from the intent
 * extras, older messages are paged in from the server as the user scrolls, and new messages from
 * the other side arrive over the shared socket's "chat" event. All rows live in array_chat with
 * the newest at index 0, because the layout manager is reversed, and every insert or removal
 * reruns MarkDays so each row knows whether it starts a day. Sent texts and files are added
 * locally with a random temporary id and seen 0; UpdateItem later swaps in the server id or marks
 * the row failed with -1. Public methods that take a row id search array_chat linearly and touch
 * only that row, and running downloads are kept in downloads so they can be cancelled one by one
 * or all together in onDestroy.
 */
package com.app.chatandconversation.activity

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.adapter.ChatTypeAdapter
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.api.SocketHandler
import com.app.chatandconversation.dialog.DialogImage
import com.app.chatandconversation.dialog.DialogVideo
import com.app.chatandconversation.model.ChatType
import com.app.chatandconversation.model.CustomMess
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.socket.client.Socket
import io.socket.emitter.Emitter

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Chat : AppCompatActivity() {

    // Row kinds, the same numbers ChatTypeAdapter chooses its layouts by
    val VIEW_My = 100000
    val VIEW_Friend = 200000
    val VIEW_File_Friend = 300000
    val VIEW_File_My = 400000
    val VIEW_Image_My = 500000
    val VIEW_Image_User = 600000

    lateinit var prefs: Prefs
    lateinit var mSocket: Socket
    lateinit var handler: Handler
    lateinit var re_main: RecyclerView
    lateinit var adapter: ChatTypeAdapter
    lateinit var manager: LinearLayoutManager
    /**
     * The adapter holds this same list instance, so every change here must be followed by the
     * matching notify call on the adapter.
     */
    var array_chat = ArrayList<ChatType>()
    lateinit var edt_type: EditText
    lateinit var img_send: ImageView
    lateinit var img_attach: ImageView
    lateinit var img_back: ImageView
    lateinit var img_profile: ImageView
    lateinit var txt_name: TextView
    lateinit var txt_data: TextView
    lateinit var li_mess: LinearLayout
    lateinit var li_replay: LinearLayout
    lateinit var txt_replay: TextView
    lateinit var img_pic_replay: ImageView
    lateinit var img_replay: ImageView
    var id = ""
    var room = ""
    var type = ""
    var page = 1
    /**
     * Starts true so the scroll listener asks for nothing before the first page arrives; GetChat
     * sets it false only after a non-empty page or a failed later page, so an empty page or a
     * failed first page stops paging.
     */
    var isLoading = true
    /**
     * "0" means no reply is pending; NewItem copies these three fields into each new row and then
     * clears them.
     */
    var id_replay = "0"
    var title_replay = ""
    var message_replay = ""
    /**
     * Non-empty while the composer is editing an existing row instead of sending a new one.
     */
    var edit_id = ""
    /**
     * Only grows, so each download in this screen gets an id not used before.
     */
    var downloadCount = 0
    /**
     * Calls in flight, keyed by download id; entries are added on the main thread and removed
     * through handler.post, so the map is only touched on the main thread.
     */
    val downloads = HashMap<Int, okhttp3.Call>()

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    val attach = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            SendFile(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        prefs = Prefs()
        prefs.Main(this)
        handler = Handler(Looper.getMainLooper())
        App.activity = "Chat"

        // The extras bundle must be present; a missing key becomes the text "null" through
        // toString() rather than failing.
        val extras = intent.extras!!
        id = extras.getString("id").toString()
        room = extras.getString("room").toString()
        type = extras.getString("type").toString()

        txt_name = findViewById(R.id.txt_name)
        txt_data = findViewById(R.id.txt_data)
        img_profile = findViewById(R.id.img_profile)
        img_back = findViewById(R.id.img_back)
        img_back.setOnClickListener { finish() }
        edt_type = findViewById(R.id.edt_type)
        img_send = findViewById(R.id.img_send)
        img_send.setOnClickListener {
            SendChatType(edt_type.text.toString())
            // The field is cleared even when SendChatType ignored a blank text.
            edt_type.setText("")
        }
        img_attach = findViewById(R.id.img_attach)
        img_attach.setOnClickListener { attach.launch("*/*") }
        li_replay = findViewById(R.id.li_replay)
        li_replay.visibility = View.GONE
        txt_replay = findViewById(R.id.txt_replay)
        img_pic_replay = findViewById(R.id.img_pic_replay)
        img_replay = findViewById(R.id.img_replay)
        img_replay.setOnClickListener { ClearReplay() }
        li_mess = findViewById(R.id.li_mess)
        val messages = arrayOf(R.string.mess_1, R.string.mess_2, R.string.mess_3, R.string.mess_4, R.string.mess_5,
            R.string.mess_6, R.string.mess_7, R.string.mess_8, R.string.mess_9, R.string.mess_10)
        // Each quick message becomes a CustomMess view in li_mess; what a tap on it does is
        // decided inside CustomMess.
        for (mess in messages) {
            val custom = CustomMess(this)
            custom.txt_mess.text = getString(mess)
            li_mess.addView(custom)
        }

        re_main = findViewById(R.id.re_main)
        // With reverseLayout true, position 0 sits at the bottom, so the newest message is index 0
        // and the last visible position is the oldest row on screen.
        manager = LinearLayoutManager(this, RecyclerView.VERTICAL, true)
        re_main.layoutManager = manager
        adapter = ChatTypeAdapter(this, array_chat)
        re_main.adapter = adapter
        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Older pages load when the top of the conversation comes near
                if (!isLoading && manager.findLastVisibleItemPosition() + 5 >= manager.itemCount) {
                    isLoading = true
                    page++
                    GetChat()
                }
            }
        })

        SocketHandler.setSocket()
        mSocket = SocketHandler.getSocket()
        mSocket.on("chat", handlerChat)
        // When the shared socket is already connected, no connect listener is added and nickname
        // is not emitted from this screen.
        if (!mSocket.connected()) {
            mSocket.on("connect", handlerConnect)
            mSocket.connect()
        }

        GetInfo()
        UpdateLastVisit()
        GetLastVisit()
        GetChat()
    }

    var handlerConnect = Emitter.Listener {
        // Tells the server which user this socket belongs to, on every connect event while the
        // listener is registered.
        mSocket.emit("nickname", prefs.GetUserId())
    }

    // A message of this room arrives from the other user: it is shown, and the adapter marks it seen
    var handlerChat = Emitter.Listener {
        val data = it[0] as JSONObject
        // The row is built inside handler.post so that array_chat and the adapter are only changed
        // on the main thread.
        handler.post {
            // Keeps only messages of this room sent by the user this screen is open with; other
            // rooms and other senders are ignored.
            if (data.optString("room") == room && data.optString("my_id") == id) {
                val chat = ChatType()
                chat.id = data.getString("id")
                chat.my_id = data.getString("my_id")
                chat.user_id = data.optString("user_id")
                chat.room = room
                chat.message = data.getString("message")
                chat.time = data.optString("time")
                chat.data = data.getString("data")
                chat.file_name = data.optString("file_name")
                chat.id_replay = data.optString("id_replay", "0")
                chat.title_replay = data.optString("title_replay")
                chat.message_replay = data.optString("message_replay")
                chat.seen = 1
                AddItem(chat)
            }
        }
    }

    fun ViewId(chat: ChatType): Int {
        val my = chat.my_id == prefs.GetUserId()
        return when {
            // Rows without a file are text; the rest are images or files by adapter.GetType of the
            // name. Example: an own row with a file that GetType reports as "image" gets
            // VIEW_Image_My.
            chat.file_name == "" -> if (my) VIEW_My else VIEW_Friend
            adapter.GetType(chat.file_name) == "image" -> if (my) VIEW_Image_My else VIEW_Image_User
            else -> if (my) VIEW_File_My else VIEW_File_Friend
        }
    }

    // The list runs newest first (the layout is reversed), so a row starts its day when the row
    // after it, the older one, has another date
    fun MarkDays() {
        for (i in array_chat.indices) {
            // Example: dates [d2, d2, d1] from newest to oldest give tarikh [false, true, true],
            // so the flag lands on the oldest row of each day, which the reversed layout draws at
            // the top of that day.
            array_chat[i].tarikh = i == array_chat.size - 1 || array_chat[i + 1].data != array_chat[i].data
        }
    }

    fun AddItem(chat: ChatType) {
        chat.viewId = ViewId(chat)
        array_chat.add(0, chat)
        MarkDays()
        adapter.notifyItemInserted(0)
        // minOf keeps the refreshed range inside the list when it holds a single row.
        adapter.notifyItemRangeChanged(0, minOf(2, array_chat.size))
        re_main.scrollToPosition(0)
    }

    fun GetChat() {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_chat(page, room, type).enqueue(object : Callback<ServerData.ChatType> {
            override fun onResponse(call: Call<ServerData.ChatType>, response: Response<ServerData.ChatType>) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true && response.body()!!.product.isNotEmpty()) {
                        // Older pages are appended at the end, which the reversed layout draws at
                        // the top.
                        val insert = array_chat.size
                        for (chat in response.body()!!.product) {
                            chat.viewId = ViewId(chat)
                            array_chat.add(chat)
                        }
                        MarkDays()
                        adapter.notifyItemRangeInserted(insert, array_chat.size - insert)
                        // The previous last row had tarikh true only because it was last; MarkDays
                        // may have cleared that now that older rows follow it, so it is redrawn.
                        if (insert > 0) adapter.notifyItemChanged(insert - 1)
                        isLoading = false
                    }
                } else {
                    Log.e(App.logName, response.message())
                    App.ShowToastError(response.message())
                    // A failed later page rolls page back so the next scroll asks for the same
                    // page again; a failed first page leaves isLoading true.
                    if (page > 1) { page--; isLoading = false }
                }
            }

            override fun onFailure(call: Call<ServerData.ChatType>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                // An older page that fails is asked for again on the next scroll
                if (page > 1) { page--; isLoading = false }
            }
        })
    }

    fun GetInfo() {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_info(id).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200 && response.body()!!.status == true) {
                    txt_name.text = response.body()!!.username
                    Glide.with(this@Chat).load(response.body()!!.profile).into(img_profile)
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }

    fun UpdateLastVisit() {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.update_last_visit(prefs.GetUserId(), id).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {}

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }

    fun GetLastVisit() {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_last_visit(prefs.GetUserId(), id).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200 && response.body()!!.status == true) {
                    val day = response.body()!!.data.toString()
                    // An answer containing "sec" shows R.string.data; any other answer is shown
                    // between R.string.data1 and R.string.pish, joined by spaces.
                    txt_data.text = if (day.contains("sec")) getString(R.string.data)
                    else getString(R.string.data1) + " " + day + " " + getString(R.string.pish)
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }

    fun NewItem(message: String): ChatType {
        val chat = ChatType()
        // Temporary id that UpdateItem replaces with the server's id once the send is answered.
        chat.id = (100000000..999999999).random().toString()
        chat.my_id = prefs.GetUserId().toString()
        chat.user_id = id
        chat.room = room
        chat.message = message
        // Locale.US keeps the digits ASCII whatever the device locale; MarkDays compares data as
        // plain text, so a local row shares a day with loaded rows only when the texts are equal.
        chat.time = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        chat.data = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())
        chat.type = "send"
        chat.seen = 0
        chat.id_replay = id_replay
        chat.title_replay = title_replay
        chat.message_replay = message_replay
        // Once copied into the row, the pending reply is dropped and the reply bar hidden.
        ClearReplay()
        return chat
    }

    // Sends a text (img_send and the quick messages); while a message is edited, changes that one
    fun SendChatType(text: String) {
        val message = text.trim()
        if (message == "") return
        // In edit mode the row is changed in place and marked type "edit" with seen 0, like a
        // fresh unconfirmed send; no new row is added.
        if (edit_id != "") {
            val i = array_chat.indexOfFirst { it.id == edit_id }
            // Edit mode ends even when the edited row is no longer in the list, and the text is
            // then dropped.
            edit_id = ""
            if (i >= 0) {
                array_chat[i].message = message
                array_chat[i].type = "edit"
                array_chat[i].seen = 0
                adapter.notifyItemChanged(i)
            }
            return
        }
        AddItem(NewItem(message))
    }

    fun SendFile(uri: Uri) {
        // Falls back to the URI's last path segment, then to "file", when the provider reports no
        // display name.
        var name = uri.lastPathSegment ?: "file"
        contentResolver.query(uri, null, null, null, null)?.use {
            val column = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (column >= 0 && it.moveToFirst()) name = it.getString(column)
        }
        // Kept out of App.path until the upload answers, so that a failed row retries on a tap
        val file = File(cacheDir, System.currentTimeMillis().toString() + "_" + name.replace(" ", "_"))
        // The copy runs on the main thread; a null stream from openInputStream throws here.
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val chat = NewItem(name)
        chat.file_name = file.path
        // gallery is "1" for names GetType reports as "image" and "0" for all others.
        chat.gallery = if (adapter.GetType(name) == "image") "1" else "0"
        AddItem(chat)
    }

    // The answer of type_chat or upload_file for a row sent with a temporary id
    fun UpdateItem(id: String, newId: String, ok: Boolean, url: String) {
        val i = array_chat.indexOfFirst { it.id == id }
        // An answer for a row already removed is ignored.
        if (i < 0) return
        if (ok) {
            array_chat[i].id = newId
            array_chat[i].seen = 1
            if (url != "") {
                // The sent copy moves into App.path under the name the backend stored it by
                val target = GetPath(url)
                target.parentFile!!.mkdirs()
                // Example: url "files/123_a.jpg" moves the cached copy to App.path/123_a.jpg, the
                // same place GetFile looks for downloads.
                File(array_chat[i].file_name).renameTo(target)
                array_chat[i].file_name = url
            }
        } else {
            // -1 marks a failed send, which the row can retry on a tap.
            array_chat[i].seen = -1
        }
        adapter.notifyItemChanged(i)
    }

    fun UpdateSeen(id: String) {
        val i = array_chat.indexOfFirst { it.id == id }
        // Raises 0 or -1 to 1; rows already at 1 are left alone, so nothing is redrawn.
        if (i >= 0 && array_chat[i].seen < 1) {
            array_chat[i].seen = 1
            adapter.notifyItemChanged(i)
        }
    }

    fun RemoveItem(id: String) {
        val i = array_chat.indexOfFirst { it.id == id }
        if (i < 0) return
        array_chat.removeAt(i)
        MarkDays()
        adapter.notifyItemRemoved(i)
        // The row that moved into position i may have gained or lost its day flag, so it is
        // redrawn when one exists.
        if (i < array_chat.size) adapter.notifyItemChanged(i)
    }

    fun ReplayChat(id: String, message: String, image: Boolean, file_name: String) {
        val chat = array_chat.firstOrNull { it.id == id }
        id_replay = id
        // Own rows and rows not in the loaded list are titled R.string.you; others take the name
        // shown in the header.
        title_replay = if (chat == null || chat.my_id == prefs.GetUserId()) getString(R.string.you) else txt_name.text.toString()
        message_replay = if (image && message == "") getString(R.string.pic) else message
        txt_replay.text = message_replay
        if (image) {
            img_pic_replay.visibility = View.VISIBLE
            // Uses the copy in App.path when it exists, else the server URL App.url + file_name.
            Glide.with(this).load(if (GetFile(file_name)) GetPath(file_name) else App.url + file_name).into(img_pic_replay)
        } else {
            img_pic_replay.visibility = View.GONE
        }
        li_replay.visibility = View.VISIBLE
    }

    fun ClearReplay() {
        id_replay = "0"
        title_replay = ""
        message_replay = ""
        li_replay.visibility = View.GONE
    }

    fun EditChat(id: String, message: String) {
        edit_id = id
        edt_type.setText(message)
        edt_type.setSelection(message.length)
    }

    /**
     * Only scrolls when the quoted row is in a page already loaded; older pages are not fetched
     * for it.
     */
    fun SearchReplay(id_replay: String) {
        val i = array_chat.indexOfFirst { it.id == id_replay }
        if (i >= 0) {
            re_main.scrollToPosition(i)
        }
    }

    fun GetPath(file_name: String): File {
        // Keeps only the last path segment, so "/cache/123_a.jpg" and "files/123_a.jpg" both map
        // to App.path/123_a.jpg.
        return File(App.path, File(file_name).name)
    }

    fun GetFile(file_name: String): Boolean {
        return file_name != "" && GetPath(file_name).exists()
    }

    fun SetImage(file_name: String) {
        DialogImage().ImageDialog(prefs, this, GetPath(file_name).path)
    }

    fun SetVideo(file_name: String) {
        DialogVideo().VideoDialog(prefs, this, GetPath(file_name).path)
    }

    fun getHumanTimeText(milliseconds: Int): String {
        // Example: 125000 ms is 125 s and gives "2:05"; any remainder under a second is dropped.
        val seconds = milliseconds / 1000
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    fun PermissionsSdCard(progress_down: CircularProgressIndicator, img_close: ImageView, img_file: ImageView,
                          file_name: String, id: String, downloadId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // App.path is the app's own folder: newer systems ask no storage permission for it
            Download(progress_down, img_close, img_file, file_name, id)
        } else {
            Permissions.check(this, Manifest.permission.READ_EXTERNAL_STORAGE, null, object : PermissionHandler() {
                override fun onGranted() {
                    Download(progress_down, img_close, img_file, file_name, id)
                }
            })
        }
    }

    // Downloads App.url + file_name into App.path, with its progress on progress_down; img_close cancels
    fun Download(progress_down: CircularProgressIndicator, img_close: ImageView, img_file: ImageView,
                 file_name: String, id: String) {
        val chat = array_chat.firstOrNull { it.id == id } ?: return
        // A row whose downloadId is still in the map already has a download running, so a second
        // tap does nothing.
        if (downloads.containsKey(chat.downloadId)) return
        downloadCount++
        chat.downloadId = downloadCount
        val downloadId = downloadCount
        val target = GetPath(file_name)
        // Bytes go to a ".part" file beside the target and are renamed only when complete, so
        // GetFile never sees a half-written file.
        val part = File(target.path + ".part")
        target.parentFile!!.mkdirs()
        progress_down.visibility = View.VISIBLE
        progress_down.progress = 0
        img_close.visibility = View.VISIBLE
        img_file.visibility = View.INVISIBLE
        // Only the name part of file_name is appended to App.url.
        val call = OkHttpClient().newCall(Request.Builder().url(App.url + File(file_name).name).build())
        downloads[downloadId] = call
        // The blocking OkHttp call runs on its own thread; every view change goes back through
        // handler.post.
        Thread {
            val ok = try {
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IOException(response.message())
                    val body = response.body()!!
                    val length = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // Example: 3000 of 12000 bytes posts 25; when the server sends no
                                // length (-1) the bar stays at 0.
                                if (length > 0) handler.post { progress_down.progress = (done * 100 / length).toInt() }
                            }
                        }
                    }
                    // As the block's last expression, the rename result becomes ok, so a failed
                    // rename also counts as a failed download.
                    part.renameTo(target)
                }
            } catch (e: IOException) {
                Log.e(App.logName, e.toString())
                part.delete()
                false
            }
            handler.post {
                downloads.remove(downloadId)
                progress_down.visibility = View.GONE
                img_close.visibility = View.INVISIBLE
                img_file.visibility = View.VISIBLE
                // Cancelled downloads end quietly; only real failures show R.string.not_file.
                if (!ok && !call.isCanceled) App.ShowToastError(getString(R.string.not_file))
                // The row is found by object, not by the old position, since rows may have moved
                // while the file downloaded.
                val i = array_chat.indexOf(chat)
                if (i >= 0) adapter.notifyItemChanged(i)
            }
        }.start()
    }

    fun CansellDownload(downloadId: Int) {
        // Cancelling makes the worker's read throw; its cleanup on the main thread removes the
        // entry and restores the icons.
        downloads[downloadId]?.cancel()
    }

    override fun onDestroy() {
        // Only this screen's listeners are removed; the socket is not disconnected here.
        mSocket.off("chat", handlerChat)
        mSocket.off("connect", handlerConnect)
        for (call in downloads.values) call.cancel()
        adapter.releaseMediaPlayer()
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context?) {
        // ViewPump wraps the base context so its inflation interceptors apply to this activity's
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
