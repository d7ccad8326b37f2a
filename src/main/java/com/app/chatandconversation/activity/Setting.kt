/*
 * Shows the settings screen, with switches for push notifications, links to the rules, the privacy
 * page, mail, the shop and the profile, and a slide-in panel that lists liked or blocked users.
 * Each time the screen resumes it reloads the subscription state and the like and block counters
 * from the server, and draws the stored avatar and name. The panel list is paged. RestartLike
 * resets state, then GetLike or GetBlock fetches one page into array_item. The first page goes
 * through SetItem, which builds the grid and its scroll listener, and later pages go through
 * UpdateItem. The fields page, insert, isLoading, active and like are shared by these callbacks
 * and the scroll listener, so the order in which they are updated matters.
 */
package com.app.chatandconversation.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.adapter.UserLikeAdapter
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.dialog.DialogRules
import com.app.chatandconversation.dialog.DialogVip
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.app.chatandconversation.model.UserLike
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.joooonho.SelectableRoundedImageView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every view field is bound in onCreate, so none of them may be touched before it runs. array_item
 * is created only when a first non-empty page arrives, and adapter only in SetItem.
 */
class Setting : AppCompatActivity() {

    lateinit var prefs: Prefs
    lateinit var img_back: ImageView
    lateinit var li_shop: LinearLayout
    lateinit var li_envelop: LinearLayout
    lateinit var li_heart: LinearLayout
    lateinit var li_user_lock: LinearLayout
    lateinit var li_user: LinearLayout
    lateinit var li_profile: LinearLayout
    lateinit var li_rules: LinearLayout
    lateinit var li_black_list: LinearLayout
    lateinit var sw_invoice: Switch
    lateinit var sw_volume: Switch
    lateinit var txt_sub: TextView
    lateinit var re_menu: RelativeLayout
    lateinit var txt_heart: TextView
    lateinit var txt_black_list: TextView
    lateinit var txt_title: TextView
    lateinit var re_main: RecyclerView
    lateinit var progress: ProgressBar
    lateinit var img_profile: SelectableRoundedImageView
    lateinit var txt_name: TextView
    lateinit var adapter: UserLikeAdapter
    lateinit var array_item: ArrayList<UserLike>
    /**
     * Index in array_item where the most recently requested page starts. UpdateItem reports
     * everything from here to the end as inserted.
     */
    var insert = 0
    /**
     * Chooses which endpoint the scroll listener pages through: true calls GetLike, false calls
     * GetBlock. Each of those two methods sets it first.
     */
    var like = false
    /**
     * While true, the scroll listener requests no page. It starts true, so nothing is requested
     * before SetItem has built the first list.
     */
    var isLoading = true
    /**
     * False until the first page of the current list is shown. It decides whether a fetched page
     * replaces array_item and builds the adapter (SetItem) or is appended and announced
     * (UpdateItem). It also decides whether a failed request rolls page back.
     */
    var active = false
    /**
     * One-based page number sent to get_like and get_block.
     */
    var page = 1

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        prefs = Prefs()
        // Prefs is set up with this activity before its getters supply the initial switch states
        // below.
        prefs.Main(this)

        li_user = findViewById(R.id.li_user)
        li_user.setOnClickListener {

        }

        txt_sub = findViewById(R.id.txt_sub)
        progress = findViewById(R.id.progress)
        re_main = findViewById(R.id.re_main)
        txt_title = findViewById(R.id.txt_title)

        re_menu = findViewById(R.id.re_menu)
        // The panel stays hidden until a list is opened. ShowMenu and HideMenu with "slide" toggle
        // it, and a tap on the panel closes it.
        re_menu.visibility = View.INVISIBLE
        re_menu.setOnClickListener {
            prefs.HideMenu(re_menu, null, "slide")
        }

        sw_invoice = findViewById(R.id.sw_invoice)
        // The stored state is applied before the listener is attached, so this assignment triggers
        // neither SetPushNew nor a server call.
        sw_invoice.isChecked = prefs.GetPushNew()
        sw_invoice.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs.SetPushNew(isChecked)
            // GetSubscription reads the flag just stored, so the server receives the new value as
            // invoice.
            GetSubscription()
        }
        sw_volume = findViewById(R.id.sw_volume)
        sw_volume.isChecked = prefs.GetPushSound()
        sw_volume.setOnCheckedChangeListener { buttonView, isChecked ->
            prefs.SetPushSound(isChecked)
        }

        li_rules = findViewById(R.id.li_rules)
        li_rules.setOnClickListener {
            DialogRules().RulesDialog(prefs, this, false)
        }

        li_user_lock = findViewById(R.id.li_user_lock)
        li_user_lock.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(App.urlPrivate)
            startActivity(i)
        }

        li_envelop = findViewById(R.id.li_envelop)
        li_envelop.setOnClickListener {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
            // addresses.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", App.email, null))
            startActivity(Intent.createChooser(emailIntent, "Select Mail"))
        }

        txt_black_list = findViewById(R.id.txt_black_list)
        li_black_list = findViewById(R.id.li_black_list)
        li_black_list.setOnClickListener {
            // The blocked list opens in this order: show the panel, set the title, reset paging
            // with RestartLike, then fetch page 1.
            prefs.ShowMenu(re_menu, "slide")
            txt_title.text = getString(R.string.decx_black_list)
            RestartLike()
            GetBlock()
        }

        txt_heart = findViewById(R.id.txt_heart)
        li_heart = findViewById(R.id.li_heart)
        li_heart.setOnClickListener {
            // The liked list opens only when the subscription flag stored by GetSubscription is
            // set. Otherwise the VIP dialog is shown instead.
            if (prefs.GetSubscription()) {
                prefs.ShowMenu(re_menu, "slide")
                txt_title.text = getString(R.string.decx_like)
                RestartLike()
                GetLike()
            } else {
                DialogVip().VipDialog(prefs, this, getString(R.string.vip_like))
            }
        }

        li_shop = findViewById(R.id.li_shop)
        li_shop.setOnClickListener {
            startActivity(Intent(this, Shop::class.java))
        }

        li_profile = findViewById(R.id.li_profile)
        li_profile.setOnClickListener {
            startActivity(Intent(this, Profile::class.java))
        }

        img_profile = findViewById(R.id.img_profile)
        txt_name = findViewById(R.id.txt_name)

        img_back = findViewById(R.id.img_back)
        img_back.setOnClickListener {
            finish()
        }
    }

    /**
     * Sends the push-new preference as 0 or 1 together with the token. The reply sets the stored
     * subscription flag, App.sub180 and txt_sub. An empty subscription string means the user is
     * not subscribed, and any other text means subscribed.
     */
    fun GetSubscription() {
        var invoice = 0
        if (prefs.GetPushNew()) {
            invoice = 1
        }

        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_subscription(prefs.GetToken(), invoice)
            .enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(
                    call: Call<ServerData.Message>,
                    response: Response<ServerData.Message>
                ) {
                    if (response.code() == 200) {
                        // A 200 reply whose status is not true changes nothing and shows nothing.
                        if (response.body()!!.status == true) {
                            if (response.body()!!.subscription == "") {
                                prefs.SetSubscription(false)
                                App.sub180 = false

                                txt_sub.text = getString(R.string.shoping)
                            } else {
                                prefs.SetSubscription(true)

                                // The first word of the subscription text is the number of days
                                val sub = response.body()!!.subscription!!.split(" ")
                                // For example, "180 days" splits to "180", and 180 > 31 makes
                                // sub180 true. "30 days" gives false.
                                App.sub180 = (sub[0].toInt() > 31)

                                txt_sub.text =
                                    getString(R.string.subscription) + " " + response.body()!!.subscription
                            }
                        }
                    } else {
                        // A non-200 reply is logged with its message and code, and the message is
                        // shown as an error toast.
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
     * Writes the server's user_count for this user's likes into txt_heart. onResume calls it 200
     * ms after the subscription request.
     */
    fun GetCountLike() {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_count_like(prefs.GetUserId()).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(
                call: Call<ServerData.Message>,
                response: Response<ServerData.Message>
            ) {
                if (response.code() == 200) {
                    txt_heart.text = response.body()!!.user_count.toString()
                } else {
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
     * Same as GetCountLike, but for the block count in txt_black_list. It is also called after
     * RemoveBlock succeeds, so the counter follows removals.
     */
    fun GetCountBlock() {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_count_block(prefs.GetUserId()).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(
                call: Call<ServerData.Message>,
                response: Response<ServerData.Message>
            ) {
                if (response.code() == 200) {
                    txt_black_list.text = response.body()!!.user_count.toString()
                } else {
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
     * Fetches the current page of users who liked this user. Setting like first makes later pages
     * from the scroll listener come from this endpoint too.
     */
    fun GetLike() {
        like = true

        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_like(page, prefs.GetUserId()).enqueue(object : Callback<ServerData.GetLike> {
            override fun onResponse(
                call: Call<ServerData.GetLike>,
                response: Response<ServerData.GetLike>
            ) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        if (response.body()!!.product.isNotEmpty()) {
                            // A first page starts a fresh list. Later pages are appended to the
                            // list already bound to the adapter.
                            if (!active) {
                                array_item = ArrayList()
                            }

                            val product = response.body()!!.product
                            for (i in product.indices) {
                                // Every entry is copied into a UserLike tagged "like". GetBlock
                                // tags its entries "block".
                                val like = UserLike()
                                like.id = product[i].id!!
                                like.username = product[i].username!!
                                like.userId = product[i].user_id!!
                                like.profile = product[i].profile!!
                                like.type = "like"
                                array_item.add(like)
                            }

                            if (active) {
                                UpdateItem()
                            } else {
                                SetItem()
                            }
                        } else {
                            // An empty first page leaves active false and no adapter attached, so
                            // the panel shows an empty grid once the progress bar hides.
                            progress.visibility = View.GONE
                        }
                    } else {
                        progress.visibility = View.GONE
                    }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    progress.visibility = View.GONE
                    // Only a later page rolls back. If page 3 fails, page returns to 2 and the
                    // listener is unblocked, so the next scroll asks for page 3 again.
                    if (active) { page -= 1; isLoading = false }
                }
            }

            override fun onFailure(call: Call<ServerData.GetLike>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                progress.visibility = View.GONE
                if (active) { page -= 1; isLoading = false }
            }
        })
    }

    /**
     * Mirrors GetLike for the block list: like is set false, the get_block endpoint is used,
     * entries are tagged "block", and the same paging and rollback rules apply.
     */
    fun GetBlock() {
        like = false

        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.get_block(page, prefs.GetUserId()).enqueue(object : Callback<ServerData.GetLike> {
            override fun onResponse(
                call: Call<ServerData.GetLike>,
                response: Response<ServerData.GetLike>
            ) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        if (response.body()!!.product.isNotEmpty()) {
                            if (!active) {
                                array_item = ArrayList()
                            }

                            val product = response.body()!!.product
                            for (i in product.indices) {
                                val like = UserLike()
                                like.id = product[i].id!!
                                like.username = product[i].username!!
                                like.userId = product[i].user_id!!
                                like.profile = product[i].profile!!
                                like.type = "block"
                                array_item.add(like)
                            }

                            if (active) {
                                UpdateItem()
                            } else {
                                SetItem()
                            }
                        } else {
                            progress.visibility = View.GONE
                        }
                    } else {
                        progress.visibility = View.GONE
                    }
                } else {
                    Log.e(App.logName, response.message())
                    Log.e(App.logName, response.code().toString())
                    App.ShowToastError(response.message())
                    progress.visibility = View.GONE
                    if (active) { page -= 1; isLoading = false }
                }
            }

            override fun onFailure(call: Call<ServerData.GetLike>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
                progress.visibility = View.GONE
                if (active) { page -= 1; isLoading = false }
            }
        })
    }

    /**
     * Builds a 3-column grid over array_item with a new adapter and installs the paging listener.
     * It then clears isLoading and sets active, so later pages take the UpdateItem path.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun SetItem() {
        progress.visibility = View.GONE

        val manager = GridLayoutManager(this, 3)
        re_main.layoutManager = manager

        adapter = UserLikeAdapter(this, array_item)
        re_main.adapter = adapter

        re_main.smoothScrollBy(0, 1)
        re_main.smoothScrollBy(0, -1)

        // Loads the next page when the list is scrolled close to its end. The listener of a list
        // opened before is dropped first: its detached manager would ask for a page on any scroll.
        re_main.clearOnScrollListeners()
        re_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = manager.childCount
                val totalItemCount = manager.itemCount
                val pastVisibleItems = manager.findFirstVisibleItemPosition()

                if (!isLoading) {
                    // Example: 9 visible children, first visible position 10 and 24 items give 9 +
                    // 10 + 5 = 24 >= 24, so the next page is requested about five items before the
                    // end.
                    if ((visibleItemCount + (pastVisibleItems + 5)) >= totalItemCount) {
                        // The current size is recorded before the request, so UpdateItem knows
                        // where the new rows begin.
                        insert = array_item.size
                        // The flag stays true until SetItem or UpdateItem runs, or a later page
                        // fails. An empty page leaves it true, so no further page is requested
                        // until RestartLike.
                        isLoading = true
                        page += 1

                        if (like) {
                            GetLike()
                        } else {
                            GetBlock()
                        }
                    }
                }
            }
        })

        // Clearing isLoading lets the listener ask for page 2. Setting active makes GetLike and
        // GetBlock append instead of rebuilding.
        isLoading = false
        active = true
    }

    fun UpdateItem() {
        // Example: insert 24 and a size of 36 after the new page give notifyItemRangeInserted(24,
        // 12).
        adapter.notifyItemRangeInserted(insert, array_item.size - insert)
        isLoading = false
    }

    /**
     * This must run before GetLike or GetBlock when a list is opened. Otherwise page, insert and
     * active from the previous list would make the first request append to stale data.
     */
    fun RestartLike() {
        active = false
        page = 1
        isLoading = true
        insert = 0

        // Detaching the adapter removes the previous list while the progress bar shows. SetItem
        // attaches the new one.
        re_main.adapter = null
        progress.visibility = View.VISIBLE
    }

    /**
     * Asks the server to unblock the user id. On success it removes row pos from array_item and
     * the adapter, shows the server's message and refreshes the block counter. pos is the row's
     * index in array_item. A 200 reply without status true does nothing.
     */
    fun RemoveBlock(id: String, pos: Int) {
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.remove_block(prefs.GetUserId(), id).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(
                call: Call<ServerData.Message>,
                response: Response<ServerData.Message>
            ) {
                if (response.code() == 200) {
                    if (response.body()!!.status == true) {
                        adapter.notifyItemRemoved(pos)
                        array_item.removeAt(pos)
                        adapter.notifyDataSetChanged()

                        App.ShowToastSuccess(response.body()!!.message.toString())
                        GetCountBlock()
                    }
                } else {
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

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Everything here reruns whenever the screen returns, for example from Shop or Profile, so
        // changes made there show up.
        GetSubscription()

        // The two counter requests are staggered at 200 ms and 400 ms after the subscription
        // request. Each Handler is created in onResume and posts on the main thread.
        Handler().postDelayed({
            GetCountLike()
        }, 200)

        Handler().postDelayed({
            GetCountBlock()
        }, 400)

        // With no stored profile image, a default is loaded: man.png when the stored gender equals
        // R.string.man, and woman.png otherwise.
        if (prefs.GetProfile() == "") {
            var url = App.urlProfile + "woman.png"
            if (prefs.GetGender() == getString(R.string.man)) {
                url = App.urlProfile + "man.png"
            }

            Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(img_profile)
        } else {
            Glide.with(this).load(prefs.GetProfile()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(img_profile)
        }

        txt_name.text = prefs.GetUsername()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wrapping the base context with ViewPump routes this activity's view inflation through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
