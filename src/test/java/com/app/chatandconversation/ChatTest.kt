/*
 * Exercises the Chat screen under Robolectric with two accounts registered afresh for every test.
 * chat() stores one account as logged in, asks the backend for the pair's room, and starts Chat
 * with the other account's id and the room in the Intent. Tests then drive sends, menus, paging
 * and file transfers, checking both array_chat, which is newest first, and the backend's own
 * record of the room through messages(). After each test the activity is destroyed, the app's
 * socket is quieted and FileProvider's static cache is cleared, so nothing leaks into the next
 * test.
 */
package com.app.chatandconversation

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.chatandconversation.Backend.loginAs
import com.app.chatandconversation.Backend.post
import com.app.chatandconversation.Backend.say
import com.app.chatandconversation.Backend.upload
import com.app.chatandconversation.Backend.user
import com.app.chatandconversation.Backend.waitUntil
import com.app.chatandconversation.activity.Chat
import com.app.chatandconversation.adapter.ChatTypeAdapter
import com.app.chatandconversation.model.CustomMess
import io.socket.client.IO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ChatTest {

    /**
     * The controller is nullable so close() can skip a test that never opened Chat or already
     * destroyed it.
     */
    private var controller: ActivityController<Chat>? = null
    /**
     * JUnit builds a new instance for each test, so these initialisers register two new accounts
     * per test.
     */
    private val me = user("Me")
    private val her = user("Her", "زن")

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        Backend.quietSocket()
        // FileProvider keeps each authority's folders in a static cache, which outlives this test's data folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun chat(): Chat {
        loginAs(me)
        val room = Backend.room(me, her)
        // Chat needs the other user's id plus the room and its type, all taken from the set_chat
        // answer.
        val intent = Intent(Backend.context, Chat::class.java).putExtra("id", her.getString("id"))
            .putExtra("room", room.getString("room")).putExtra("type", room.getString("type"))
        controller = Robolectric.buildActivity(Chat::class.java, intent).setup()
        return controller!!.get()
    }

    /**
     * A holder exists only once its position has been bound and laid out, so this waits for it
     * before returning the row's view.
     */
    private fun row(chat: Chat, i: Int): View {
        waitUntil { chat.re_main.findViewHolderForAdapterPosition(i) != null }
        return chat.re_main.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun image(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * The room is asked for from the other side, and the assertions expect it to be the same room
     * that chat() opened. Index 0 of the result is the newest message.
     */
    private fun messages(): JSONArray {
        val room = Backend.room(her, me)
        return post("get_chat", "page" to 1, "room" to room.getString("room"), "type" to room.getString("type")).getJSONArray("product")
    }

    private fun send(chat: Chat, text: String) {
        chat.edt_type.setText(text)
        chat.img_send.performClick()
    }

    // Job 21: the room opens with a row of each kind, newest at the bottom, received rows marked seen
    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun openRoomShowsEveryKind() {
        // These create one message of each kind, sent from both sides: a text, a PDF file and a
        // picture.
        say(me, her, "mine")
        say(her, me, "hers")
        upload(me, her, "my.pdf", byteArrayOf(1))
        upload(her, me, "her.pdf", byteArrayOf(2))
        upload(me, her, "my.png", byteArrayOf(3))
        upload(her, me, "her.jpg", byteArrayOf(4))
        val chat = chat()
        assertEquals("Chat", App.activity)
        waitUntil { chat.array_chat.size == 6 }
        // Newest first, the kinds map to viewIds as follows: received picture 600000, my picture
        // 500000, received file 300000, my file 400000, received text 200000, my text 100000.
        assertEquals(listOf(600000, 500000, 300000, 400000, 200000, 100000), chat.array_chat.map { it.viewId })
        assertEquals(listOf(false, false, false, false, false, true), chat.array_chat.map { it.tarikh })
        assertEquals("hers", text(row(chat, 4), R.id.txt_chat))
        assertEquals(View.VISIBLE, row(chat, 5).findViewById<View>(R.id.txt_data_time).visibility)
        assertEquals(View.GONE, row(chat, 4).findViewById<View>(R.id.txt_data_time).visibility)
        // Opening the room marks each message from the other user as seen, with the value 2. My
        // own messages stay at 1.
        waitUntil { (0 until 6).all { messages().getJSONObject(it).getInt("seen") == if (messages().getJSONObject(it).getString("my_id") == her.getString("id")) 2 else 1 } }
        waitUntil { chat.txt_name.text == "Her" && chat.txt_data.text.isNotEmpty() }
        assertEquals(chat.getString(R.string.data), chat.txt_data.text.toString())
    }

    // Job 21: older messages page in as the top comes near, and a page that fails to arrive is asked for again
    @Test
    @Config(qualifiers = "w400dp-h300dp")
    fun olderMessagesPageIn() {
        repeat(25) { say(her, me, "m$it") }
        val chat = chat()
        waitUntil { chat.array_chat.size == 10 }
        // While the backend is unreachable, reaching position 9, the oldest loaded row, asks for
        // page 2 and that request fails. settle() waits until the failure has been handled.
        Backend.whileUnreachable {
            chat.re_main.scrollToPosition(9)
            Backend.settle()
        }
        chat.re_main.scrollToPosition(0)
        waitUntil { true }
        // Scrolling to the last row on each pass keeps asking for pages until the retried page 2
        // and then page 3 bring the total to 25.
        waitUntil { chat.re_main.scrollToPosition(chat.array_chat.size - 1); chat.array_chat.size == 25 }
        // the empty fourth page stops the loading
        waitUntil { chat.page == 4 }
        assertTrue(chat.isLoading)
        assertEquals("m0", chat.array_chat.last().message)
        assertEquals("m24", chat.array_chat.first().message)
    }

    // Job 22: a text is sent under a temporary id, gets its real one, and reaches the other side live
    @Test
    fun sendTextReachesTheOtherSide() {
        val received = ArrayList<JSONObject>()
        // forceNew gives this socket its own connection, apart from the app's, so it acts as the
        // other user's device.
        val other = IO.socket(Backend.url + "conversation/", IO.Options().apply { forceNew = true })
        other.on("chat") { synchronized(received) { received.add(it[0] as JSONObject) } }
        other.on("connect") { other.emit("nickname", her.getString("id")) }
        other.connect()
        try {
            waitUntil { Backend.online(her) }
            val chat = chat()
            // Whitespace-only text is not added to the list.
            send(chat, "   ")
            assertEquals(0, chat.array_chat.size)
            send(chat, "hello")
            assertEquals(9, chat.array_chat[0].id.length)
            assertEquals("", chat.edt_type.text.toString())
            waitUntil { chat.array_chat[0].seen == 1 }
            assertEquals(messages().getJSONObject(0).getString("id"), chat.array_chat[0].id)
            // A confirmed sent message, with seen set to 1, shows the path592 icon.
            assertEquals(R.drawable.path592, image(row(chat, 0), R.id.img_seen))
            waitUntil { synchronized(received) { received.any { it.getString("message") == "hello" } } }

            // li_mess holds 10 quick-message views. A tap on the first sends the text of
            // R.string.mess_1.
            val quick = chat.li_mess.getChildAt(0) as CustomMess
            assertEquals(10, chat.li_mess.childCount)
            quick.txt_mess.performClick()
            waitUntil { messages().getJSONObject(0).getString("message") == chat.getString(R.string.mess_1) }
            // as a layout inflates it, with an attribute set
            val inflated = CustomMess(chat, Robolectric.buildAttributeSet().build())
            inflated.txt_mess.text = chat.getString(R.string.mess_2)
            inflated.txt_mess.performClick()
            waitUntil { messages().getJSONObject(0).getString("message") == chat.getString(R.string.mess_2) }
        } finally {
            other.disconnect()
        }
    }

    // Job 22: a refused message shows the error icon, and a tap sends it again
    @Test
    fun refusedMessageRetriesOnTap() {
        val chat = chat()
        // The other user blocks me, so the backend refuses the send. The row gets seen -1 and the
        // error icon, and nothing is stored.
        post("block/set_block", "my_id" to her.getString("id"), "user_id" to me.getString("id"))
        send(chat, "are you there")
        waitUntil { chat.array_chat[0].seen == -1 }
        assertEquals(View.VISIBLE, row(chat, 0).findViewById<View>(R.id.img_error).visibility)
        assertEquals(0, messages().length())
        post("block/remove_block", "my_id" to her.getString("id"), "user_id" to me.getString("id"))
        // A tap on a failed row sends it again, and after the block is removed the send succeeds.
        row(chat, 0).findViewById<View>(R.id.li_voice).performClick()
        waitUntil { chat.array_chat[0].seen == 1 }
        assertEquals("are you there", messages().getJSONObject(0).getString("message"))
    }

    // Job 22: a message from the other side arrives live and is marked seen
    @Test
    fun liveMessageArrives() {
        val chat = chat()
        // The app's socket must be registered as online before the message is sent, or the message
        // would not arrive live.
        waitUntil { Backend.online(me) }
        say(her, me, "live one")
        waitUntil { chat.array_chat.isNotEmpty() }
        assertEquals("live one", text(row(chat, 0), R.id.txt_chat))
        // Chat marks the live message as read, which the backend records as seen 2.
        waitUntil { messages().getJSONObject(0).getInt("seen") == 2 }
    }

    /**
     * A tap on a row opens the message menu. Its items are tapped only after the re_up area has
     * become visible.
     */
    private fun menu(chat: Chat, i: Int, item: Int) {
        row(chat, i).findViewById<View>(R.id.li_voice).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        waitUntil { dialog.findViewById<View>(R.id.re_up).visibility == View.VISIBLE }
        dialog.findViewById<View>(item).performClick()
    }

    // Job 23: reply, edit and delete from the message menu
    @Test
    fun replyEditAndDelete() {
        say(me, her, "first")
        repeat(20) { say(her, me, "filler $it") }
        val chat = chat()
        // One message plus 20 fillers makes 21, so the paging scroll repeats until the second page
        // has loaded.
        waitUntil { chat.re_main.scrollToPosition(chat.array_chat.size - 1); chat.array_chat.size == 21 }
        // Position 20 holds the oldest message, which is my own one.
        chat.re_main.scrollToPosition(20)
        menu(chat, 20, R.id.txt_replay)
        assertEquals(View.VISIBLE, chat.li_replay.visibility)
        assertEquals("first", chat.txt_replay.text.toString())
        send(chat, "answer")
        waitUntil { chat.array_chat[0].seen == 1 }
        val answer = messages().getJSONObject(0)
        // After the answer is added at index 0, the replied-to message moves from index 20 to 21.
        assertEquals(chat.array_chat[21].id, answer.getString("id_replay"))
        // A reply to one of my own messages is titled with R.string.you.
        assertEquals(chat.getString(R.string.you), answer.getString("title_replay"))
        assertEquals("first", answer.getString("message_replay"))
        assertEquals(View.GONE, chat.li_replay.visibility)

        chat.re_main.scrollToPosition(0)
        // A tap on a row's quote scrolls the list until the quoted message, at position 21, is
        // visible.
        row(chat, 0).findViewById<View>(R.id.li_replay).performClick()
        waitUntil { (chat.re_main.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() >= 21 }

        chat.re_main.scrollToPosition(0)
        // Edit puts the text back into the input. The next send changes that message in place, so
        // the list keeps 22 entries.
        menu(chat, 0, R.id.txt_edit)
        assertEquals("answer", chat.edt_type.text.toString())
        send(chat, "better answer")
        waitUntil { messages().getJSONObject(0).getString("message") == "better answer" && chat.array_chat[0].seen == 1 }
        assertEquals(22, chat.array_chat.size)

        // Delete removes the row locally and on the backend, so the backend's newest message
        // becomes the last filler.
        menu(chat, 0, R.id.txt_del)
        waitUntil { chat.array_chat.size == 21 }
        assertEquals("filler 19", messages().getJSONObject(0).getString("message"))
    }

    // A file picked as a picker gives it: a content:// Uri of the app's own FileProvider
    private fun attach(chat: Chat, name: String, bytes: ByteArray) {
        chat.img_attach.performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picked file is written under App.path and offered as a content Uri through the app's
        // own FileProvider authority, as a picker would return it.
        val file = File(App.path, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(chat, "com.app.chatandconversation.provider", file)
        assertEquals("content", uri.scheme)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // Job 24: a picked file is shown as my row, uploaded, then kept under App.path by its stored name
    @Test
    fun sendFileAndPicture() {
        val chat = chat()
        attach(chat, "notes.pdf", "pdf bytes".toByteArray())
        // The picked file appears at once as my file row, with viewId 400000 and the picked name,
        // before the upload is answered.
        assertEquals(400000, chat.array_chat[0].viewId)
        assertEquals("notes.pdf", chat.array_chat[0].message)
        waitUntil { chat.array_chat[0].seen == 1 }
        val stored = messages().getJSONObject(0).getString("file_name")
        assertEquals(stored, chat.array_chat[0].file_name)
        // Once the upload is confirmed, the local copy is kept at GetPath under the name the
        // backend stored.
        assertEquals("pdf bytes", chat.GetPath(stored).readText())
        assertEquals(R.drawable.icons8_pdf_64, image(row(chat, 0), R.id.img_file))

        attach(chat, "face.png", File("stubs/server/man.png").readBytes())
        assertEquals(500000, chat.array_chat[0].viewId)
        waitUntil { chat.array_chat[0].seen == 1 }
        assertEquals("face.png", messages().getJSONObject(0).getString("message"))
    }

    // Job 24: an upload that can't reach the backend shows the error icon, and a tap on the picture sends it again
    @Test
    fun failedPictureUploadRetriesOnTap() {
        val chat = chat()
        Backend.whileUnreachable {
            attach(chat, "lost.png", File("stubs/server/man.png").readBytes())
            // The upload fails while the backend is unreachable, which sets seen to -1. The
            // address is restored when the block ends.
            waitUntil { chat.array_chat[0].seen == -1 }
        }
        assertEquals(View.VISIBLE, row(chat, 0).findViewById<View>(R.id.img_error).visibility)
        assertEquals(0, messages().length())
        // A tap on the failed picture uploads it again, and the backend then serves the same bytes
        // under the stored name.
        row(chat, 0).findViewById<View>(R.id.img_pic).performClick()
        waitUntil { chat.array_chat[0].seen == 1 }
        val stored = messages().getJSONObject(0).getString("file_name")
        val held = URL(App.url + stored).openStream().use { it.readBytes() }
        assertTrue(File("stubs/server/man.png").readBytes().contentEquals(held))
        assertTrue(chat.GetFile(stored))
    }

    // Job 25: received files download on a tap, then open: document, picture, video and audio
    @Test
    fun receivedFilesDownloadAndOpen() {
        // The files are uploaded oldest first, so newest first the list reads: paper 0, photo 1,
        // clip 2, song 3.
        upload(her, me, "song.mp3", byteArrayOf(5, 6))
        upload(her, me, "clip.mp4", byteArrayOf(7))
        upload(her, me, "photo.png", File("stubs/server/man.png").readBytes())
        upload(her, me, "paper.pdf", "pdf".toByteArray())
        val chat = chat()
        waitUntil { chat.array_chat.size == 4 }

        val paper = row(chat, 0)
        // The down-arrow icon marks a file that has not been downloaded yet.
        assertEquals(R.drawable.icons8_arrow_down_96, image(paper, R.id.img_file))
        paper.findViewById<View>(R.id.li_voice).performClick()
        // downloads becomes empty once the transfer has finished and the file exists locally.
        waitUntil { chat.GetFile(chat.array_chat[0].file_name) && chat.downloads.isEmpty() }
        assertEquals("pdf", chat.GetPath("paper.pdf").readText())
        waitUntil { image(row(chat, 0), R.id.img_file) == R.drawable.icons8_pdf_64 }
        row(chat, 0).findViewById<View>(R.id.li_voice).performClick()
        // A second tap on a downloaded document opens it with ACTION_VIEW, through a content Uri
        // of the app's provider.
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content", open.data!!.scheme)
        assertEquals("com.app.chatandconversation.provider", open.data!!.authority)

        row(chat, 1).findViewById<View>(R.id.img_pic).performClick()
        waitUntil { chat.GetFile("photo.png") && chat.downloads.isEmpty() }
        row(chat, 1).findViewById<View>(R.id.img_pic).performClick()
        // A downloaded picture opens in a dialog that holds an img_pic view, and a video opens in
        // one that holds video_ads.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.img_pic) != null)

        row(chat, 2).findViewById<View>(R.id.li_voice).performClick()
        waitUntil { chat.GetFile("clip.mp4") && chat.downloads.isEmpty() }
        row(chat, 2).findViewById<View>(R.id.li_voice).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.video_ads) != null)

        row(chat, 3).findViewById<View>(R.id.li_voice).performClick()
        waitUntil { chat.GetFile("song.mp3") && chat.downloads.isEmpty() }
        // A downloaded audio file shows the play icon and a visible seekbar.
        waitUntil { image(row(chat, 3), R.id.img_file) == R.drawable.icons_play }
        assertEquals(View.VISIBLE, row(chat, 3).findViewById<View>(R.id.seekbar).visibility)
        // ShadowMediaPlayer needs media info registered for this path before it can play. Here the
        // duration is 65000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat.GetPath("song.mp3").path), ShadowMediaPlayer.MediaInfo(65000, 0))
        row(chat, 3).findViewById<View>(R.id.li_voice).performClick()
        waitUntil { image(row(chat, 3), R.id.img_file) == R.drawable.icons_pause }
        // 65000 ms is 65 seconds, which is 1 minute and 5 seconds, shown as 1:05.
        assertEquals("1:05", chat.getHumanTimeText(65000))

        // leaving the chat while it plays releases the player
        val player = ChatTypeAdapter::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(chat.adapter) as MediaPlayer
        controller!!.pause().stop().destroy()
        // Clearing the controller keeps close() from destroying the activity a second time.
        controller = null
        // END is the state a player reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
