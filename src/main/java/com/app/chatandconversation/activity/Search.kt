/*
 * Shows a paged list of users from a server search, with filters taken from the launching intent
 * or from stored prefs, plus a separate search by name and a way to open a chat with a listed
 * user. onCreate reads the filters, wires the views and asks GetSearch for page 1. The first
 * non-empty reply builds the list through SetSearch, which sets active and adds a scroll listener
 * that requests further pages; later replies append to the same list and go through UpdateSearch.
 * page, isLoading, insert and active are shared by the scroll listener and the network callbacks.
 * The name search fills a second RecyclerView and swaps visibility with the main one, and SendChat
 * uses sendMessage so that only one chat request runs at a time.
 */
package com.app.chatandconversation.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.adapter.UserSearchAdapter
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.dialog.DialogVip
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.app.chatandconversation.model.UserSearch
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.content.Context

class Search : AppCompatActivity() {

    lateinit var re_main: RecyclerView
    lateinit var adapter_search: UserSearchAdapter
    lateinit var array_search: ArrayList<UserSearch>
    /**
     * Index where the rows of the next page begin: set to array_search.size before a page request,
     * then read by UpdateSearch.
     */
    var insert = 0
    /**
     * False until SetSearch has run; decides whether a reply builds a new list or appends, and
     * whether a failure rolls page back.
     */
    var active = false
    /**
     * Starts true so the scroll listener cannot page before the first list exists; false means the
     * next page may be requested.
     */
    var isLoading = true
    /**
     * 1-based page number sent to get_search; raised before each further request and lowered again
     * if that request fails.
     */
    var page = 1
    /**
     * "order" reads age, city and gender from the extras, "city" or "nazdik" takes the city from
     * prefs, and any other value keeps the defaults below.
     */
    var type = ""
    var age_start = 15
    var age_end = 99
    var city = ""
    var gender = ""
    lateinit var prefs: Prefs
    lateinit var txt_title: TextView
    lateinit var txt_search: TextView
    lateinit var img_back: ImageView
    lateinit var re_search: RecyclerView
    lateinit var array_search_name: ArrayList<UserSearch>
    lateinit var adapter_search_name: UserSearchAdapter
    lateinit var edt_search: EditText
    /**
     * False while a set_chat request is in flight, so that further taps are ignored.
     */
    var sendMessage = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        prefs = Prefs()
        prefs.Main(this)
        val extras = intent.extras!!
        // A missing value becomes the text "null", which matches no branch below.
        type = extras.getString("type").toString()
        if (type == "order") {
            age_start = extras.getInt("age_start")
            age_end = extras.getInt("age_end")
            // The template turns a missing extra into the text "null" before trimming.
            city = "${extras.getString("city")}".trim()
            gender = "${extras.getString("gender")}".trim()
        } else if (type == "city" || type == "nazdik") {
            city = "${prefs.GetCity()}"
        }
        txt_search = findViewById(R.id.txt_search)
        // The search button stays hidden until more than two characters are typed.
        txt_search.visibility = View.INVISIBLE
        txt_search.setOnClickListener {
            SearchName()
        }
        re_main = findViewById(R.id.re_main)
        re_search = findViewById(R.id.re_search)
        // Hidden until a name search returns results.
        re_search.visibility = View.INVISIBLE
        txt_title = findViewById(R.id.txt_title)
        txt_title.text = extras.getString("title").toString()
        img_back = findViewById(R.id.img_back)
        img_back.setOnClickListener {
            finish()
        }
        edt_search = findViewById(R.id.edt_search)
        // The keyboard's search action does the same as the button; returning true consumes the
        // action.
        edt_search.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                SearchName()
                true
            } else false
        }
        edt_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {

            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Typing "abc" shows the button; deleting back to "ab" brings back the main list and
            // hides the name results and the button.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (edt_search.length() > 2) {
                    txt_search.visibility = View.VISIBLE
                } else {
                    re_main.visibility = View.VISIBLE
                    re_search.visibility = View.INVISIBLE
                    txt_search.visibility = View.INVISIBLE
                }
            }
        })
        // Requests page 1 with the filters read above.
        GetSearch()
    }

    fun GetSearch() {
        RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
            .get_search(page, type, age_start, age_end, city, gender)
            .enqueue(object : Callback<ServerData.UserSearch> {
                override fun onFailure(call: Call<ServerData.UserSearch>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                    // A later page that fails is asked for again on the next scroll.
                    if (active) { page--; isLoading = false }
                }

                override fun onResponse(
                    call: Call<ServerData.UserSearch>,
                    response: Response<ServerData.UserSearch>
                ) {
                    // Only a 200 reply with status true and a non-empty product list changes the
                    // list; otherwise, on a later page, isLoading stays true and scrolling
                    // requests no more pages.
                    if (response.code() == 200) {
                        if (response.body()!!.status == true) {
                            if (response.body()!!.product.isNotEmpty()) {
                                // The first reply starts a new list; later ones append to the list
                                // the adapter already holds.
                                if (!active) {
                                    array_search = ArrayList()
                                }
                                response.body()!!.product.let {
                                    for (i in 0 until it.size) {
                                        val id = it[i].id!!
                                        // The current user is left out, so a page can add fewer
                                        // rows than the server sent.
                                        if (id != prefs.GetUserId()) {
                                            val search = UserSearch()
                                            search.id = id
                                            search.online = it[i].online
                                            search.username = it[i].username!!
                                            search.pic = it[i].profile!!
                                            search.age = it[i].age!!
                                            search.city = it[i].city!!
                                            array_search.add(search)
                                        }
                                    }
                                }
                                if (active) {
                                    UpdateSearch()
                                } else {
                                    SetSearch()
                                }
                            }
                        }
                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, response.code().toString())
                        App.ShowToastError(response.message())
                        // Same rollback as a network failure, so the page is requested again on
                        // the next scroll.
                        if (active) { page--; isLoading = false }
                    }
                }
            })
    }

    fun SetSearch() {
        val manager = LinearLayoutManager(this)
        re_main.layoutManager = manager
        adapter_search = UserSearchAdapter(this, array_search)
        re_main.adapter = adapter_search
        re_main.smoothScrollBy(0, 1)
        re_main.smoothScrollBy(0, -1)
        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Example: 20 items, 8 on screen, first visible at 7 gives 20 - 8 = 12 <= 7 + 5,
                // so the next page loads once the user is within five rows of the end.
                val visibleItemCount = manager.childCount
                val totalItemCount = manager.itemCount
                val pastVisibleItems = manager.findFirstVisibleItemPosition()
                if (!isLoading) {
                    if (totalItemCount - visibleItemCount <= pastVisibleItems + 5) {
                        // Records where the new rows will start before page is raised.
                        insert = array_search.size
                        isLoading = true
                        page++
                        GetSearch()
                    }
                }
            }
        })
        // From here the listener may page, and later replies go through UpdateSearch.
        isLoading = false
        active = true
    }

    fun UpdateSearch() {
        // Example: insert 20 and a list now of 38 notifies 18 rows starting at position 20.
        adapter_search.notifyItemRangeInserted(insert, array_search.size - insert)
        isLoading = false
    }

    /**
     * The main list is hidden at once; if the request fails it stays hidden until the text is cut
     * to two characters or fewer.
     */
    fun SearchName() {
        re_main.visibility = View.INVISIBLE
        RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
            .get_search_user(edt_search.text.toString(), type, age_start, age_end, city, gender)
            .enqueue(object : Callback<ServerData.UserSearch> {
                override fun onFailure(call: Call<ServerData.UserSearch>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                }

                override fun onResponse(
                    call: Call<ServerData.UserSearch>,
                    response: Response<ServerData.UserSearch>
                ) {
                    if (response.code() == 200) {
                        if (response.body()!!.status == true) {
                            if (response.body()!!.product.isNotEmpty()) {
                                // Each name search replaces its results; this list is not paged.
                                array_search_name = ArrayList()
                                response.body()!!.product.let {
                                    for (i in 0 until it.size) {
                                        val id = it[i].id!!
                                        if (id != prefs.GetUserId()) {
                                            val search = UserSearch()
                                            search.id = id
                                            search.online = it[i].online
                                            search.username = it[i].username!!
                                            search.pic = it[i].profile!!
                                            search.age = it[i].age!!
                                            search.city = it[i].city!!
                                            array_search_name.add(search)
                                        }
                                    }
                                }
                                val manager = LinearLayoutManager(this@Search)
                                re_search.layoutManager = manager
                                adapter_search_name =
                                    UserSearchAdapter(this@Search, array_search_name)
                                re_search.adapter = adapter_search_name
                                re_search.smoothScrollBy(0, 1)
                                re_search.smoothScrollBy(0, -1)
                                re_main.visibility = View.INVISIBLE
                                // Shows the name results in place of the main list.
                                re_search.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, response.code().toString())
                        App.ShowToastError(response.message())
                    }
                }
            })
    }

    fun SendChat(id: String) {
        // When prefs.GetCountMess() is true and there is no subscription, the VIP dialog is shown
        // and no request is made.
        if (prefs.GetCountMess() && !prefs.GetSubscription()) {
            val d = DialogVip()
            d.VipDialog(prefs, this, getString(R.string.vip_chat_user))
        } else {
            // Choosing the current user does nothing.
            if (id != prefs.GetUserId()) {
                if (sendMessage) {
                    // Cleared before the request; every callback path sets it back to true, so a
                    // new chat can be tried after any outcome.
                    sendMessage = false
                    RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
                        .set_chat(prefs.GetUserId(), id).enqueue(object : Callback<ServerData.Message> {
                            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                                Log.e(App.logName, t.toString())
                                App.ShowToastError(getString(R.string.internet))
                                sendMessage = true
                            }

                            override fun onResponse(
                                call: Call<ServerData.Message>,
                                response: Response<ServerData.Message>
                            ) {
                                if (response.code() == 200) {
                                    sendMessage = true
                                    if (response.body()!!.status == true) {
                                        // Opens Chat with the chosen user's id and the room and
                                        // type returned by the server.
                                        val intent = Intent(this@Search, Chat::class.java)
                                        intent.putExtra("id", id)
                                        intent.putExtra("room", response.body()!!.room)
                                        intent.putExtra("type", response.body()!!.type)
                                        startActivity(intent)
                                    } else {
                                        // A 200 reply with status false shows the server's
                                        // message.
                                        App.ShowToastError(response.body()!!.message.toString())
                                    }
                                } else {
                                    sendMessage = true
                                    Log.e(App.logName, response.message())
                                    Log.e(App.logName, response.code().toString())
                                    App.ShowToastError(response.message())
                                }
                            }
                        })
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so that its interceptors apply to the views this
        // activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
