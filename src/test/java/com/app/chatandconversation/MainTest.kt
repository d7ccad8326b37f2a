/*
 * Exercises the Main activity under Robolectric against a live Backend, one scenario per test: the
 * chat list, its paging and row menu, the VIP strip, socket presence, the online-users dialog, the
 * likes banner, subscription refresh, the push token, the search menu and first-run dialogs. Each
 * test first creates users, messages, likes or subscriptions through Backend, logs in with
 * loginAs, and only then builds Main through main(), so the first loads already see that data. The
 * private helpers read row views, toasts, dialogs and started intents. close() tears down
 * whichever activity main() built.
 */
package com.app.chatandconversation

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.chatandconversation.Backend.loginAs
import com.app.chatandconversation.Backend.post
import com.app.chatandconversation.Backend.prefs
import com.app.chatandconversation.Backend.say
import com.app.chatandconversation.Backend.user
import com.app.chatandconversation.Backend.waitUntil
import com.app.chatandconversation.activity.Chat
import com.app.chatandconversation.activity.Main
import com.app.chatandconversation.activity.Profile
import com.app.chatandconversation.activity.ProfileUser
import com.app.chatandconversation.activity.Search
import com.app.chatandconversation.activity.Shop
import com.app.chatandconversation.model.MyFirebaseMessagingService
import com.bikcrum.widget.RangeBar
import io.socket.client.IO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Tests run at a default screen of w400dp-h1000dp; chatListPagesOnScroll overrides it with a
 * smaller one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MainTest {

    /**
     * Set only by main(); controller!!.recreate() swaps the activity it holds, so code after a
     * recreate reads controller!!.get() instead of an earlier Main reference.
     */
    private var controller: ActivityController<Main>? = null

    @After
    fun close() {
        // The safe calls make this a no-op for a test that never called main(); the lifecycle runs
        // in the order pause, stop, destroy before the socket is quieted.
        controller?.pause()?.stop()?.destroy()
        Backend.quietSocket()
    }

    private fun main(): Main {
        // The notification permission is granted on the application shadow before the activity is
        // built, so Main's setup already sees it granted.
        shadowOf(Backend.context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup() drives the new activity through create, start and resume; the controller is kept
        // for close() and for tests that pause, resume or recreate.
        controller = Robolectric.buildActivity(Main::class.java).setup()
        return controller!!.get()
    }

    private fun rows(list: RecyclerView, count: Int): List<View> {
        // Both the adapter count and a bound holder for every position are required, so the !! in
        // the mapping below cannot meet a missing holder; a count of 0 returns an empty list.
        waitUntil { list.adapter?.itemCount == count && (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun image(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Reads the message from the latest toast's custom view, so a toast shown without a view would
     * fail on the !!.
     */
    private fun toastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()

    /**
     * nextStartedActivity removes the intent it returns, so consecutive calls see consecutive
     * launches and return null once none are left, which the VIP-gate checks rely on.
     */
    private fun started(main: Main): Intent = shadowOf(main).nextStartedActivity

    /**
     * Always the most recent dialog, so tests call this again after each click that may open a new
     * one.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    // Job 6: the chat list shows each partner's row, and a tap opens Chat with id, room and type
    @Test
    fun chatListShowsRowsAndOpensChat() {
        val me = user("Ali")
        val sara = user("Sara", "زن")
        val mina = user("Mina", "زن")
        say(sara, me, "salam")
        say(mina, me, "photo.png")
        say(mina, me, "bye")
        say(me, mina, "trip.png")
        // With the subscription on Mina, her row is expected to show img_check while Sara's stays
        // GONE.
        post("user/set_subscription", "product_id" to "sub_1", "token" to mina.getString("token"))
        loginAs(me)
        val main = main()
        val list = main.findViewById<RecyclerView>(R.id.re_main)
        val (first, second) = rows(list, 2)
        // Mina comes first because her conversation has the latest message, my own "trip.png",
        // which shows as the R.string.pic text; her unseen count of 2 counts only her two messages
        // to me.
        assertEquals("Mina", text(first, R.id.txt_name))
        assertEquals(main.getString(R.string.pic), text(first, R.id.txt_type_end))
        assertEquals("2", text(first, R.id.txt_unseen))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.img_check).visibility)
        assertEquals("Sara", text(second, R.id.txt_name))
        assertEquals("salam", text(second, R.id.txt_type_end))
        assertEquals(View.GONE, second.findViewById<View>(R.id.img_check).visibility)
        // repeat_grid21 is the icon the socket test expects once a partner is offline.
        assertEquals(R.drawable.repeat_grid21, image(second, R.id.img_online))
        assertTrue(text(second, R.id.txt_data).isNotEmpty())

        second.findViewById<View>(R.id.li_user_chat).performClick()
        val intent = started(main)
        assertEquals(Chat::class.java.name, intent.component!!.className)
        assertEquals(sara.getString("id"), intent.getStringExtra("id"))
        val room = Backend.room(me, sara)
        assertEquals(room.getString("room"), intent.getStringExtra("room"))
        assertEquals(room.getString("type"), intent.getStringExtra("type"))

        // pull to refresh brings a new chat in
        say(user("Tara", "زن"), me, "hey")
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and onRefresh is called directly instead of simulating a drag.
        val pull = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        (pull.apply { isAccessible = true }.get(main.swipeRefreshLayout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("Tara", text(rows(list, 3)[0], R.id.txt_name))

        // back from that Chat through a configuration change, Main is made again and lists each chat once
        Robolectric.buildActivity(Chat::class.java, intent).setup().pause().stop().destroy()
        controller!!.recreate()
        rows(controller!!.get().findViewById(R.id.re_main), 3)
        // The size is checked only after Backend.settle, not as soon as three rows show, so a
        // later load that appended duplicates would still make it differ from 3.
        Backend.settle()
        assertEquals(3, controller!!.get().array_chat.size)
    }

    // Paging: more chats and VIPs than a page load on scroll, a page that failed is asked for again, each list is told of the rows
    // added, and an empty page stops the loading
    @Test
    @Config(qualifiers = "w160dp-h350dp")
    fun chatListPagesOnScroll() {
        val me = user("Pouya")
        repeat(12) { say(user("P$it", "زن"), me, "m$it") }
        repeat(11) { post("user/set_subscription", "product_id" to "sub_1", "token" to user("V$it", "زن").getString("token")) }
        loginAs(me, subscribed = true)
        val main = main()
        val list = main.findViewById<RecyclerView>(R.id.re_main)
        val strip = main.findViewById<RecyclerView>(R.id.re_online)
        // Twelve chats and eleven VIPs, yet each list first holds 10, so the first page carries 10
        // items.
        waitUntil { list.adapter?.itemCount == 10 && strip.adapter?.itemCount == 10 }
        // second pages that fail to arrive are asked for again on the next scroll
        val toasts = ShadowToast.shownToastCount()
        // While the server cannot be reached, scrolling each list to its last item asks for page
        // two; one toast per failed list is expected, hence toasts + 2.
        Backend.whileUnreachable {
            list.scrollToPosition(9)
            strip.scrollToPosition(9)
            waitUntil { ShadowToast.shownToastCount() == toasts + 2 }
        }
        list.scrollToPosition(0)
        strip.scrollToPosition(0)
        // An always-true condition, used only as a single wait pass after scrolling back to the
        // top.
        waitUntil { true }
        val inserted = ArrayList<Pair<Int, Int>>()
        // The observers are registered after the failed loads, so only inserts from the retried
        // pages are recorded.
        for (view in listOf(list, strip)) view.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { inserted.add(start to count) }
        })
        list.scrollToPosition(9)
        waitUntil { list.adapter?.itemCount == 12 }
        strip.scrollToPosition(9)
        waitUntil { strip.adapter!!.itemCount > 10 }
        // The chat list gets exactly 2 new rows at position 10 (12 - 10); the strip's added count
        // is derived from its final size, e.g. 12 items would give 10 to 2.
        assertEquals(listOf(10 to 2, 10 to strip.adapter!!.itemCount - 10), inserted)
        list.scrollToPosition(11)
        // Scrolling to the last chat asks for page 3, which has no chats left to return.
        waitUntil { main.page_chat == 3 }
        Thread.sleep(300)
        waitUntil { true }
        // After the pause, isLoading_chat is still true and no rows were added, which is how the
        // test shows an empty page stopping further loading.
        assertTrue(main.isLoading_chat)
        assertEquals(12, list.adapter!!.itemCount)
    }

    // A non-subscriber with more than four chats opens the first four partners; others get the VIP dialog
    @Test
    fun fiveChatsLetTheFirstFourOpen() {
        val me = user("Kian")
        val partners = (1..5).map { user("K$it", "زن") }
        partners.forEach { say(it, me, "hi") }
        loginAs(me)
        val main = main()
        val rows = rows(main.findViewById(R.id.re_main), 5)
        // Having more than four chats sets count_mess in prefs.
        assertTrue(prefs.getBoolean("count_mess", false))
        // Partners spoke in order K1..K5, so the newest four are K5, K4, K3, K2;
        // takeLast(4).reversed() builds that order as the expected array_user value.
        assertEquals(partners.takeLast(4).reversed().joinToString(",") { it.getString("id") }, prefs.getString("array_user", ""))

        rows[0].findViewById<View>(R.id.li_user_chat).performClick()
        assertEquals(Chat::class.java.name, started(main).component!!.className)
        // rows[4] is K1, the oldest partner and outside array_user, so no activity starts and the
        // VIP dialog appears instead.
        rows[4].findViewById<View>(R.id.li_user_chat).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.vip_chat_user), dialog().findViewById<TextView>(R.id.txt_dic).text.toString())
    }

    // Job 10: the row menu on a long press, and its entries
    @Test
    fun rowMenuActs() {
        val me = user("Hadi")
        val sara = user("Sara", "زن")
        val nazi = user("Nazi", "زن")
        say(sara, me, "one")
        say(nazi, me, "two")
        loginAs(me)
        val main = main()
        val list = main.findViewById<RecyclerView>(R.id.re_main)
        val row = rows(list, 2).first { text(it, R.id.txt_name) == "Nazi" }
        // performLongClick returns true only if a listener consumed it; the menu dialog opens and
        // nothing is started.
        assertTrue(row.findViewById<View>(R.id.li_user_chat).performLongClick())
        assertNull(shadowOf(main).nextStartedActivity)
        // Waits for the menu panel to become visible before clicking one of its entries.
        fun menu(id: Int) {
            waitUntil { dialog().findViewById<RelativeLayout>(R.id.re_menu).visibility == View.VISIBLE }
            dialog().findViewById<LinearLayout>(id).performClick()
        }
        menu(R.id.li_see_profile)
        assertEquals(nazi.getString("id"), started(main).getStringExtra("id"))
        // DialogMenu is called directly to reopen the menu for each further entry; empty room and
        // type are passed for entries that are not checked against a room here.
        main.DialogMenu(nazi.getString("id"), "", "")
        menu(R.id.li_bell_slash)
        waitUntil { ShadowToast.getLatestToast() != null && toastText() == "گفتگو بی‌صدا شد" }
        main.DialogMenu(nazi.getString("id"), "", "")
        menu(R.id.li_location)
        waitUntil { toastText() == "گزارش ثبت شد" }
        main.DialogMenu(nazi.getString("id"), "", "")
        menu(R.id.li_user_slash)
        // The block entry is checked on the server side: my block count becomes 1.
        waitUntil { post("block/get_count_block", "my_id" to me.getString("id")).getInt("user_count") == 1 }

        val room = Backend.room(me, sara)
        main.DialogMenu(sara.getString("id"), room.getString("room"), room.getString("type"))
        menu(R.id.li_trash_clock)
        // Clearing the history keeps Sara's row in the list but leaves its last message empty.
        waitUntil { list.adapter!!.itemCount == 2 && main.array_chat.first { it.user_id == sara.getString("id") }.message == "" }
        main.DialogMenu(sara.getString("id"), room.getString("room"), room.getString("type"))
        // Deleting the chat removes the row and, as the server query below checks, the
        // conversation from my chat list.
        menu(R.id.li_trash_check)
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(0, post("room/get_user_chat", "page" to 1, "my_id" to me.getString("id")).getJSONArray("product")
            .let { p -> (0 until p.length()).count { p.getJSONObject(it).getString("user_id") == sara.getString("id") } })
    }

    // Job 7: the VIP strip; a non-subscriber's last item offers VIP, whose button opens Shop
    @Test
    fun vipStripOffersVip() {
        val vip = user("Vida", "زن")
        post("user/set_subscription", "product_id" to "sub_1", "token" to vip.getString("token"))
        loginAs(user("Babak"))
        val main = main()
        val strip = main.findViewById<RecyclerView>(R.id.re_online)
        waitUntil { (strip.adapter?.itemCount ?: 0) > 0 }
        val items = rows(strip, strip.adapter!!.itemCount)
        val vida = items.first { text(it, R.id.txt_name) == "Vida" }
        // Tapping a VIP item opens that user's ProfileUser with the user's id.
        vida.findViewById<View>(R.id.li_vip).performClick()
        val intent = started(main)
        assertEquals(ProfileUser::class.java.name, intent.component!!.className)
        assertEquals(vip.getString("id"), intent.getStringExtra("id"))
        val last = items.last().findViewById<TextView>(R.id.txt_add_vip)
        assertEquals(View.VISIBLE, last.visibility)
        // For a non-subscriber exactly one item shows txt_add_vip, and it is the last one.
        assertEquals(1, items.count { it.findViewById<View>(R.id.txt_add_vip).visibility == View.VISIBLE })
        last.performClick()
        // The VIP dialog's txt_vip button leads to Shop.
        dialog().findViewById<TextView>(R.id.txt_vip).performClick()
        assertEquals(Shop::class.java.name, started(main).component!!.className)
    }

    // Job 8: presence and live messages over the socket
    @Test
    fun socketFlipsOnlineAndBumpsChat() {
        val me = user("Dara")
        val sara = user("Sara", "زن")
        say(sara, me, "first")
        loginAs(me)
        val main = main()
        val list = main.findViewById<RecyclerView>(R.id.re_main)
        rows(list, 1)
        // Waits until my own socket counts as online before Sara's separate connection is opened.
        waitUntil { Backend.online(me) }
        // forceNew gives this socket its own connection instead of sharing the app's; emitting
        // Sara's id as nickname on connect is what makes her appear online.
        val other = IO.socket(Backend.url + "conversation/", IO.Options().apply { forceNew = true })
        other.on("connect") { other.emit("nickname", sara.getString("id")) }
        other.connect()
        try {
            // Sara's row flips to repeat_grid20 once her socket is up.
            waitUntil { image(rows(list, 1)[0], R.id.img_online) == R.drawable.repeat_grid20 }
            say(sara, me, "second")
            // A message over the live connection raises the unseen count from 1 to 2 and replaces
            // the last-message text.
            waitUntil { text(rows(list, 1)[0], R.id.txt_unseen) == "2" }
            assertEquals("second", text(rows(list, 1)[0], R.id.txt_type_end))
        } finally {
            // Disconnecting in finally releases the extra socket even when an assertion fails, and
            // lets the offline flip below be observed.
            other.disconnect()
        }
        waitUntil { image(rows(list, 1)[0], R.id.img_online) == R.drawable.repeat_grid21 }
    }

    // Job 9: the online users dialog after connecting, and a chat started from it
    @Test
    fun onlineDialogListsAndStartsChat() {
        val me = user("Farid", age = 30)
        val near = user("Neda", "زن", age = 35)
        val old = user("Olga", "زن", age = 50)
        val man = user("Mani", age = 30)
        val sockets = listOf(near, old, man).map { u ->
            IO.socket(Backend.url + "conversation/", IO.Options().apply { forceNew = true }).also { s ->
                s.on("connect") { s.emit("nickname", u.getString("id")) }
                s.connect()
            }
        }
        try {
            // Mani's socket is used as the readiness check before logging in.
            waitUntil { Backend.online(man) }
            loginAs(me)
            // With online_user false, the online-users dialog opens on its own once Main connects.
            prefs.edit().putBoolean("online_user", false).commit()
            val main = main()
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.txt_close) != null }
            val list = dialog().findViewById<RecyclerView>(R.id.re_main)
            waitUntil { list.adapter != null }
            val names = rows(list, list.adapter!!.itemCount).map { text(it, R.id.txt_name) }
            // The dialog is expected to list the 35-year-old woman but not the 50-year-old woman
            // or the man of my own age.
            assertTrue("Neda" in names)
            assertFalse("Olga" in names)
            assertFalse("Mani" in names)
            assertEquals(View.VISIBLE, main.btn_dialog.visibility)
            rows(list, list.adapter!!.itemCount).first { text(it, R.id.txt_name) == "Neda" }
                .findViewById<View>(R.id.img_comment).performClick()
            // The Chat launch arrives asynchronously, so peekNextStartedActivity is polled without
            // consuming it; started() then takes it and its room is checked against Backend.room
            // for the two users.
            waitUntil { shadowOf(main).peekNextStartedActivity() != null }
            val intent = started(main)
            assertEquals(Chat::class.java.name, intent.component!!.className)
            assertEquals(Backend.room(me, near).getString("room"), intent.getStringExtra("room"))
            dialog().findViewById<TextView>(R.id.txt_close).performClick()
            // Closing the dialog stores online_user as true; btn_dialog then reopens the same
            // dialog.
            assertTrue(prefs.getBoolean("online_user", false))
            main.btn_dialog.performClick()
            assertNotEquals(null, dialog().findViewById<View>(R.id.txt_close))
        } finally {
            sockets.forEach { it.disconnect() }
        }
    }

    // Job 11: the likes banner, and a like asked for on connect while there are fewer than five
    @Test
    fun likesBannerShowsWhoLikesMe() {
        val me = user("Sina")
        val leila = user("Leila", "زن")
        // the like asked for on connect comes from another woman
        user("Mina", "زن")
        loginAs(me)
        post("like/set_like", "my_id" to leila.getString("id"), "user_id" to me.getString("id"))
        val main = main()
        waitUntil { main.re_notif.visibility == View.VISIBLE }
        val count = post("like/get_count_like", "my_id" to me.getString("id")).getInt("user_count")
        // At least 2: Leila's like plus the one requested on connect.
        assertTrue(count >= 2)
        assertTrue(main.txt_message.text.toString().contains("از شما خوشش آمده است"))
        main.img_profile.performClick()
        assertEquals(ProfileUser::class.java.name, started(main).component!!.className)
        main.img_close.performClick()
        assertEquals(View.GONE, main.re_notif.visibility)

        // a like request the server answers with an error status is let go
        Backend.pointAt(Backend.url + "missing/")
        try {
            main.SetLike()
            Backend.settle()
        } finally {
            Backend.pointAt(Backend.url)
        }
    }

    // Job 12: the subscription is refreshed on resume; over 31 days sets sub180
    @Test
    fun subscriptionRefreshedOnResume() {
        val me = user("Arash")
        loginAs(me)
        // Cleared first so that only the resume below can set it.
        App.sub180 = false
        val main = main()
        // The sub_6 subscription is added after Main started, so only the refresh on the next
        // resume can pick it up.
        post("user/set_subscription", "product_id" to "sub_6", "token" to me.getString("token"))
        controller!!.pause().resume()
        waitUntil { prefs.getBoolean("subscription", false) && App.sub180 }
    }

    // Job 13: the push token is sent with set_device_id
    @Test
    fun pushTokenIsSent() {
        val me = user("Taha")
        loginAs(me)
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        // onNewToken alone is expected to store the token as the user's device_id, read back
        // through user/login.
        waitUntil { post("user/login", "packagename" to App.packageName, "android_id" to me.getString("android_id")).getString("device_id") == "token-1" }
        main()
        // Firebase has no instance id service here, so the token request fails and nothing else is sent
        waitUntil { true }
        assertEquals("token-1", post("user/login", "packagename" to App.packageName, "android_id" to me.getString("android_id")).getString("device_id"))
    }

    // Job 14: the search menu opens Search, with the VIP gates for all, nearby and own city
    @Test
    fun searchMenuOpensSearch() {
        loginAs(user("Saman"))
        val main = main()
        fun open(id: Int) {
            main.img_search.performClick()
            dialog().findViewById<View>(id).performClick()
        }
        // These three entries open Search with their type even without a subscription.
        for ((id, type) in listOf(R.id.re_random to "random", R.id.re_city to "city", R.id.re_online to "online")) {
            open(id)
            assertEquals(type, started(main).getStringExtra("type"))
        }
        open(R.id.re_all)
        // Without a subscription, re_all starts nothing and shows the vip_all dialog; re_nazdik
        // likewise shows vip_nazdik.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(main.getString(R.string.vip_all), dialog().findViewById<TextView>(R.id.txt_dic).text.toString())
        open(R.id.re_nazdik)
        assertEquals(main.getString(R.string.vip_nazdik), dialog().findViewById<TextView>(R.id.txt_dic).text.toString())

        // Writing subscription to prefs directly opens the all and nazdik entries.
        prefs.edit().putBoolean("subscription", true).commit()
        open(R.id.re_all)
        assertEquals("all", started(main).getStringExtra("type"))
        open(R.id.re_nazdik)
        assertEquals("nazdik", started(main).getStringExtra("type"))

        prefs.edit().putBoolean("subscription", false).commit()
        open(R.id.re_order)
        val order = dialog()
        // Turning on the women switch turns the men switch off.
        order.findViewById<Switch>(R.id.sw_women).isChecked = true
        assertFalse(order.findViewById<Switch>(R.id.sw_man).isChecked)
        order.findViewById<Switch>(R.id.sw_city).isChecked = true
        // For a non-subscriber the city switch flips back off and the vip_order dialog opens;
        // order still refers to the filter dialog, since dialog() now returns the VIP one.
        assertFalse(order.findViewById<Switch>(R.id.sw_city).isChecked)
        assertEquals(main.getString(R.string.vip_order), dialog().findViewById<TextView>(R.id.txt_dic).text.toString())
        val bar = order.findViewById<RangeBar>(R.id.rangebar)
        // The range bar gets an explicit 880-pixel width so a press and release at x=40 land on
        // it; the expected range text stays 18 to 99.
        bar.layout(0, 0, 880, 20)
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 40f, 10f, 0))
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 40f, 10f, 0))
        assertEquals("از سن 18 تا سن 99", order.findViewById<TextView>(R.id.txt_range).text.toString())
        order.findViewById<TextView>(R.id.txt_search).performClick()
        val intent = started(main)
        assertEquals(Search::class.java.name, intent.component!!.className)
        assertEquals("order", intent.getStringExtra("type"))
        assertEquals(18, intent.getIntExtra("age_start", 0))
        assertEquals(99, intent.getIntExtra("age_end", 0))
        assertEquals("زن", intent.getStringExtra("gender"))
        // With the city switch refused, the city extra is an empty string.
        assertEquals("", intent.getStringExtra("city"))
    }

    // Job 15: Profile on the first run, the rules once after it, and the rate dialog on back
    @Test
    fun firstRunRulesAndRate() {
        loginAs(user("Yasin"))
        prefs.edit().putBoolean("profile_show", false).putBoolean("rules", false).commit()
        val main = main()
        // profile_show false sends the first run to Profile and sets the flag.
        assertEquals(Profile::class.java.name, started(main).component!!.className)
        assertTrue(prefs.getBoolean("profile_show", false))
        controller!!.pause().resume()
        // With rules false, the rules dialog appears on the next resume and the flag is set.
        assertEquals(main.getString(R.string.mess_rules), dialog().findViewById<TextView>(R.id.txt_rules).text.toString())
        assertTrue(prefs.getBoolean("rules", false))

        prefs.edit().putInt("rate_count", 3).commit()
        // With rate_count at 3, back shows the rate dialog instead of finishing.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        dialog().findViewById<TextView>(R.id.txt_rate).performClick()
        // The rate button opens the store details URI for this package and stores rate as true.
        assertEquals("bazaar://details?id=${App.packageName}", started(main).dataString)
        assertTrue(prefs.getBoolean("rate", false))
        prefs.edit().putBoolean("rate", false).commit()
        main.onBackPressed()
        // With rate reset to false, back shows the dialog again, and its close button finishes
        // Main.
        dialog().findViewById<TextView>(R.id.txt_close).performClick()
        assertTrue(main.isFinishing)
    }
}
