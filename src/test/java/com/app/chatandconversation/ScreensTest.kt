/*
 * Robolectric tests that drive Search, Setting, ProfileUser and Shop against the backend behind
 * the Backend helper. Each test creates users with user(...), seeds likes, blocks or profiles with
 * post(...), logs in with loginAs, builds the activity and then waits with waitUntil for
 * asynchronous answers before it asserts. The private helpers read rows, texts, the latest toast,
 * started intents and the latest dialog. The paging tests run one scroll inside
 * Backend.whileUnreachable so that a page request fails, then scroll away and back to show the
 * same page is requested again.
 */
package com.app.chatandconversation

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.chatandconversation.Backend.loginAs
import com.app.chatandconversation.Backend.post
import com.app.chatandconversation.Backend.prefs
import com.app.chatandconversation.Backend.user
import com.app.chatandconversation.Backend.waitUntil
import com.app.chatandconversation.activity.Chat
import com.app.chatandconversation.activity.Profile
import com.app.chatandconversation.activity.ProfileUser
import com.app.chatandconversation.activity.Search
import com.app.chatandconversation.activity.Setting
import com.app.chatandconversation.activity.Shop
import ir.cafebazaar.poolakey.Payment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ScreensTest {

    /**
     * Waits until the adapter reports exactly count items and every position has a bound view
     * holder, then returns their item views; a list holding more than count items does not end the
     * wait.
     */
    private fun rows(list: RecyclerView, count: Int): List<View> {
        waitUntil { list.adapter?.itemCount == count && (0 until count).all { list.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Assumes the latest toast has a custom view that contains R.id.message.
     */
    private fun toastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call returns the next
     * one; the waits below use peekNextStartedActivity, which leaves the intent in place.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * The caller adds extras through the receiver lambda; setup takes the activity through create,
     * start and resume.
     */
    private fun search(extras: Intent.() -> Unit): Search =
        Robolectric.buildActivity(Search::class.java, Intent(Backend.context, Search::class.java).apply(extras)).setup().get()

    // Job 16: Search pages on scroll and leaves the user out; a row opens the profile, its icon a chat
    @Test
    @Config(qualifiers = "w400dp-h300dp")
    fun searchPagesAndStartsChat() {
        // A random city keeps this test's users apart from users made by other tests on the same
        // backend.
        val city = UUID.randomUUID().toString()
        val me = user("Me", city = city)
        // Twelve users aged 21 to 32, all inside the 15 to 99 range given below: ten come with the
        // first page and the last two with the second.
        val found = (1..12).map { user("Person$it", "زن", 20 + it, city) }
        loginAs(me)
        val search = search {
            putExtra("type", "order"); putExtra("title", "T"); putExtra("age_start", 15); putExtra("age_end", 99)
            putExtra("city", city); putExtra("gender", "")
        }
        assertEquals("T", text(search, R.id.txt_title))
        val list = search.findViewById<RecyclerView>(R.id.re_main)
        waitUntil { (list.adapter?.itemCount ?: 0) >= 10 }
        // a second page that fails to arrive is asked for again on the next scroll
        Backend.whileUnreachable {
            list.scrollToPosition(9)
            waitUntil { ShadowToast.getLatestToast() != null }
        }
        // Scrolling back to the top comes first, so that scrolling to row 9 again is a new scroll
        // that asks for page 2 once more.
        list.scrollToPosition(0)
        waitUntil { true }
        list.scrollToPosition(9)
        waitUntil { list.adapter?.itemCount == 12 }
        // Compared as sets of usernames, so row order does not matter; "Me" lives in the same city
        // and must still be absent.
        assertEquals(found.map { it.getString("username") }.toSet(), search.array_search.map { it.username }.toSet())
        list.scrollToPosition(11)
        // Scrolling to the last row asks for page 3; after its answer has had 200 ms, isLoading is
        // expected to stay true, since all 12 users are already shown.
        waitUntil { search.page == 3 }
        Thread.sleep(200)
        waitUntil { true }
        assertTrue(search.isLoading)

        list.scrollToPosition(0)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The profile area opens the row's user: the started intent's "id" extra is that user's
        // id.
        row.findViewById<View>(R.id.re_profile).performClick()
        assertEquals(search.array_search[0].id, started(search).getStringExtra("id"))
        row.findViewById<View>(R.id.img_comment).performClick()
        // The chat starts only once an answer arrives, so the intent is peeked for inside a wait
        // before it is read.
        waitUntil { shadowOf(search).peekNextStartedActivity() != null }
        val intent = started(search)
        assertEquals(Chat::class.java.name, intent.component!!.className)
        // The row's user is looked up by id, because the order of search results is not asserted.
        assertEquals(Backend.room(me, found.first { it.getString("id") == search.array_search[0].id }).getString("room"),
            intent.getStringExtra("room"))

        // With count_mess set, the same click shows the vip_chat_user dialog instead of starting a
        // chat.
        prefs.edit().putBoolean("count_mess", true).commit()
        row.findViewById<View>(R.id.img_comment).performClick()
        assertEquals(search.getString(R.string.vip_chat_user), dialog().findViewById<TextView>(R.id.txt_dic).text.toString())
    }

    // Job 16: the name search button shows from three characters, and lists by name
    @Test
    fun searchByName() {
        val me = user("Me")
        // The random suffix makes the name unique, so the name search lists exactly one row.
        val name = "Zed" + UUID.randomUUID().toString().take(6)
        user(name)
        loginAs(me)
        val search = search { putExtra("type", "random"); putExtra("title", "T") }
        val edit = search.findViewById<EditText>(R.id.edt_search)
        edit.setText(name.take(2))
        // Below the length limit the button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, search.txt_search.visibility)
        edit.setText(name.take(5))
        assertEquals(View.VISIBLE, search.txt_search.visibility)
        search.txt_search.performClick()
        val list = search.findViewById<RecyclerView>(R.id.re_search)
        waitUntil { list.visibility == View.VISIBLE }
        assertEquals(name, text(rows(list, 1)[0], R.id.txt_name))
        // Name results go to re_search, while the main list is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, search.re_main.visibility)
    }

    // Job 18: a later page of the likes grid that fails is asked for again on the next scroll
    @Test
    fun likesPageThatFailsIsAskedAgain() {
        val me = user("Nima")
        // Each of 41 new users likes me, so the heart count reads "41".
        repeat(41) { post("like/set_like", "my_id" to user("L$it", "زن").getString("id"), "user_id" to me.getString("id")) }
        // A subscribed user gets the likes panel; without a subscription the heart opens the
        // vip_like dialog, as settingShowsAccountAndLists checks.
        loginAs(me, subscribed = true)
        val setting = Robolectric.buildActivity(Setting::class.java).setup().get()
        waitUntil { text(setting, R.id.txt_heart) == "41" }
        setting.li_heart.performClick()
        // the pages that fill the panel load by themselves
        waitUntil { setting.re_main.adapter != null && !setting.isLoading }
        // The pause and the second wait let any further page that the panel asks for by itself
        // finish loading before the count is read.
        Thread.sleep(300)
        waitUntil { !setting.isLoading }
        val shown = setting.re_main.adapter!!.itemCount
        Backend.whileUnreachable {
            setting.re_main.scrollToPosition(shown - 1)
            waitUntil { ShadowToast.getLatestToast() != null }
        }
        setting.re_main.scrollToPosition(0)
        waitUntil { true }
        setting.re_main.scrollToPosition(shown - 1)
        // Exactly ten more rows are expected, so at least ten likes must remain unloaded: with 41
        // likes this holds while shown is 31 or less.
        waitUntil { setting.re_main.adapter!!.itemCount == shown + 10 }
    }

    // Job 17: ProfileUser shows the user, toggles the like, starts a chat and shows its menu
    @Test
    fun profileUserShowsLikesAndChats() {
        val me = user("Me")
        val her = user("Roya", "زن", 27, "شیراز", "فارس")
        post("user/update_profile", "token" to her.getString("token"), "bio" to "hi there")
        loginAs(me)
        val intent = Intent(Backend.context, ProfileUser::class.java).putExtra("id", her.getString("id"))
        // a profile closed before its answer arrives lets the answer go
        Robolectric.buildActivity(ProfileUser::class.java, intent).setup().pause().stop().destroy()
        Backend.settle()
        val profile = Robolectric.buildActivity(ProfileUser::class.java, intent).setup().get()
        waitUntil { text(profile, R.id.txt_name) == "Roya" }
        // Expected txt_info: name, city, the age label followed by 27, and the bio, one per line.
        assertEquals("Roya\nشیراز\n${profile.getString(R.string.age)} 27\nhi there", text(profile, R.id.txt_info))
        assertEquals(profile.getString(R.string.data), text(profile, R.id.txt_data))
        // No drawable means not liked; each click below is checked first against the backend's
        // get_mylike and only then against the icon.
        assertNull(profile.img_favorite.drawable)

        profile.img_favorite.performClick()
        val mine = arrayOf("my_id" to me.getString("id"), "user_id" to her.getString("id"))
        waitUntil { post("like/get_mylike", *mine).getBoolean("status") }
        assertEquals(R.drawable.android_favorite_1, shadowOf(profile.img_favorite.drawable).createdFromResId)
        profile.img_favorite.performClick()
        waitUntil { !post("like/get_mylike", *mine).getBoolean("status") }
        assertNull(profile.img_favorite.drawable)

        profile.findViewById<View>(R.id.re_comment).performClick()
        waitUntil { shadowOf(profile).peekNextStartedActivity() != null }
        assertEquals(Backend.room(me, her).getString("room"), started(profile).getStringExtra("room"))

        val menu = profile.findViewById<RelativeLayout>(R.id.re_menu)
        // The menu starts INVISIBLE, img_more shows it, and a click on the menu itself hides it
        // again.
        assertEquals(View.INVISIBLE, menu.visibility)
        profile.img_more.performClick()
        waitUntil { menu.visibility == View.VISIBLE }
        menu.performClick()
        waitUntil { menu.visibility == View.INVISIBLE }
    }

    // Job 18: Setting's switches, counts, likes (VIP only) and blocks, and its links
    @Test
    fun settingShowsAccountAndLists() {
        val me = user("Kaveh")
        val liker = user("Lida", "زن")
        val blocked = user("Bita", "زن")
        post("like/set_like", "my_id" to liker.getString("id"), "user_id" to me.getString("id"))
        post("block/set_block", "my_id" to me.getString("id"), "user_id" to blocked.getString("id"))
        loginAs(me)
        val setting = Robolectric.buildActivity(Setting::class.java).setup().get()
        assertEquals("Kaveh", text(setting, R.id.txt_name))
        waitUntil { text(setting, R.id.txt_black_list) == "1" && text(setting, R.id.txt_heart) == "1" }
        // Before any subscription the txt_sub line shows the shoping text.
        assertEquals(setting.getString(R.string.shoping), text(setting, R.id.txt_sub))

        // Toggling a switch writes its preference at once, so it is asserted without a wait.
        setting.findViewById<Switch>(R.id.sw_volume).isChecked = false
        assertFalse(prefs.getBoolean("push_sound", true))
        // The backend grants sub_1 before sw_invoice is toggled; txt_sub is then expected to read
        // the subscription label plus " 31 روز", and the "subscription" preference to be true.
        post("user/set_subscription", "product_id" to "sub_1", "token" to me.getString("token"))
        setting.findViewById<Switch>(R.id.sw_invoice).isChecked = false
        assertFalse(prefs.getBoolean("push_new", true))
        waitUntil { text(setting, R.id.txt_sub) == setting.getString(R.string.subscription) + " 31 روز" }
        assertTrue(prefs.getBoolean("subscription", false))

        // Only the local "subscription" flag changes here, and the heart then opens the vip_like
        // dialog.
        prefs.edit().putBoolean("subscription", false).commit()
        setting.li_heart.performClick()
        assertEquals(setting.getString(R.string.vip_like), dialog().findViewById<TextView>(R.id.txt_dic).text.toString())
        prefs.edit().putBoolean("subscription", true).commit()
        setting.li_heart.performClick()
        val like = rows(setting.re_main, 1)[0]
        assertEquals("Lida", text(like, R.id.txt_name))
        like.findViewById<View>(R.id.li_like).performClick()
        // Tapping li_like in a like row opens the liker's profile through the "id" extra.
        assertEquals(liker.getString("id"), started(setting).getStringExtra("id"))

        setting.li_black_list.performClick()
        // Both lists hold one row, so itemCount alone cannot tell the block list from the likes
        // list; the type of the first item does.
        waitUntil { setting.re_main.adapter?.itemCount == 1 && setting.array_item[0].type == "block" }
        rows(setting.re_main, 1)[0].findViewById<View>(R.id.li_like).performClick()
        // Tapping a blocked row unblocks that user: the row goes, the count reads "0", and the
        // backend reports zero blocks.
        waitUntil { setting.re_main.adapter!!.itemCount == 0 && text(setting, R.id.txt_black_list) == "0" }
        assertEquals(0, post("block/get_count_block", "my_id" to me.getString("id")).getInt("user_count"))

        setting.li_rules.performClick()
        assertEquals(setting.getString(R.string.mess_rules), dialog().findViewById<TextView>(R.id.txt_rules).text.toString())
        setting.li_user_lock.performClick()
        assertEquals(App.urlPrivate, started(setting).dataString)
        setting.li_envelop.performClick()
        // li_envelop starts a chooser whose EXTRA_INTENT carries a mail address; the data's
        // scheme-specific part is App.email.
        assertEquals(App.email, started(setting).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)
        setting.li_shop.performClick()
        assertEquals(Shop::class.java.name, started(setting).component!!.className)
        setting.li_profile.performClick()
        assertEquals(Profile::class.java.name, started(setting).component!!.className)
    }

    // Job 19: the plans are chosen, an unpaid purchase fails, and an approved one subscribes
    @Test
    fun shopBuysOnlyWhenPaid() {
        val me = user("Jalal")
        loginAs(me)
        val controller = Robolectric.buildActivity(Shop::class.java).setup()
        val shop = controller.get()
        // Shop starts on sub_6; re_1 selects sub_1 and re_360 selects sub_20, and the chosen plan
        // gets the rectangle1816 background while the others get rectangle1815.
        assertEquals("sub_6", shop.sku)
        shop.re_1.performClick()
        assertEquals("sub_1", shop.sku)
        assertEquals(shop.getString(R.string.btn_shop_1), text(shop, R.id.txt_shop))
        assertEquals(R.drawable.rectangle1816, shadowOf(shop.re_1.background).createdFromResId)
        assertEquals(R.drawable.rectangle1815, shadowOf(shop.re_360.background).createdFromResId)
        shop.re_360.performClick()
        assertEquals("sub_20", shop.sku)

        // With no approved purchase the payment fails: an error_1 toast, no local flag and no
        // subscription on the backend.
        shop.txt_shop.performClick()
        assertEquals(shop.getString(R.string.error_1), toastText())
        assertFalse(prefs.getBoolean("subscription", false))
        assertEquals("", post("user/get_subscription", "token" to me.getString("token")).getString("subscription"))

        // The approved purchase of sub_20 is expected to show as "365 روز" on the backend.
        Payment.approveNextPurchase("paid-token")
        shop.txt_shop.performClick()
        waitUntil { prefs.getBoolean("subscription", false) }
        assertEquals(shop.getString(R.string.succses), toastText())
        assertEquals("365 روز", post("user/get_subscription", "token" to me.getString("token")).getString("subscription"))

        val banner = shop.findViewById<HorizontalScrollView>(R.id.scrollView)
        // The banner scrolls by itself; the wait ends once it has moved.
        waitUntil { banner.scrollX > 0 }
        controller.pause().stop().destroy()
    }
}
