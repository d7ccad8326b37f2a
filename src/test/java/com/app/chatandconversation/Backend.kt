package com.app.chatandconversation

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.api.SocketHandler
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.UUID

/**
 * The tests' side of the backend stand-in (stubs/server): one server process for the whole run,
 * on a free port, and the host's part of a start: the device's ANDROID_ID and url_domin.
 */
object Backend {

    init {
        // Retrofit and OkHttp tell Android by this name: Retrofit then answers on the main looper, as on a device
        System.setProperty("java.vm.name", "Dalvik")
    }

    val port: Int by lazy {
        System.getProperty("backend.port")?.toInt() ?: start()
    }

    val url get() = "http://127.0.0.1:$port/"

    private fun start(): Int {
        val process = ProcessBuilder("node", File("stubs/server/server.js").absolutePath, "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine().trim().toInt()
        System.setProperty("backend.port", port.toString())
        return port
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    val prefs get() = context.getSharedPreferences("Prefs", 0)

    /** A new device pointing at the backend, as the host does before Splash starts. */
    fun device(androidId: String = UUID.randomUUID().toString()): String {
        prefs.edit().clear().putString("url_domin", url).commit()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return androidId
    }

    /** Points the app at another address: url_domin, and a new Retrofit instance, which keeps the base URL it was built with. */
    fun pointAt(address: String) {
        prefs.edit().putString("url_domin", address).commit()
        RetrofitClientSocket::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the block while the app points at a closed port, then points it back at the backend. */
    fun whileUnreachable(block: () -> Unit) {
        pointAt("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        try {
            block()
        } finally {
            pointAt(url)
        }
    }

    fun post(path: String, vararg fields: Pair<String, Any>): JSONObject {
        val connection = URL(url + "conversation/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { out ->
            out.write(fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }.toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun user(name: String, gender: String = "مرد", age: Int = 25, city: String = "تهران", state: String = "تهران"): JSONObject {
        val androidId = UUID.randomUUID().toString()
        return post("user/register", "packagename" to App.packageName, "android_id" to androidId,
            "username" to name, "gender" to gender, "age" to age, "city" to city, "state" to state)
            .put("android_id", androidId)
    }

    /** Stores an account the way Splash does after a login, on a device pointing at the backend. */
    fun loginAs(user: JSONObject, subscribed: Boolean = false) {
        device()
        prefs.edit().putString("token", user.getString("token")).putString("user_idd", user.getString("id"))
            .putString("username", user.getString("username")).putString("profile", "")
            .putString("gender", user.getString("gender")).putString("age", user.getString("age"))
            .putString("city", user.getString("city")).putString("state", user.getString("state"))
            .putBoolean("login", true).putBoolean("new_database", true).putBoolean("profile_show", true)
            .putBoolean("rules", true).putBoolean("online_user", true).putBoolean("subscription", subscribed).commit()
        if (subscribed) post("user/set_subscription", "product_id" to "sub_6", "token" to user.getString("token"))
    }

    /** Whether the user has a socket on the backend (a last visit of "0 sec" is also any visit within the last second). */
    fun online(user: JSONObject): Boolean = post("user/get_search_user", "username" to user.getString("username"))
        .getJSONArray("product").let { p -> (0 until p.length()).any { p.getJSONObject(it).getString("id") == user.getString("id") && p.getJSONObject(it).getInt("online") == 1 } }

    fun room(a: JSONObject, b: JSONObject): JSONObject =
        post("room/set_chat", "my_id" to a.getString("id"), "user_id" to b.getString("id"))

    fun say(from: JSONObject, to: JSONObject, message: String): JSONObject =
        post("type_chat", "my_id" to from.getString("id"), "user_id" to to.getString("id"),
            "room" to room(from, to).getString("room"), "message" to message)

    /** A file sent in the room of two users, as upload_file takes it. */
    fun upload(from: JSONObject, to: JSONObject, name: String, bytes: ByteArray): JSONObject {
        val boundary = UUID.randomUUID().toString()
        val connection = URL(url + "conversation/upload_file").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        val fields = mapOf("my_id" to from.getString("id"), "user_id" to to.getString("id"),
            "room" to room(from, to).getString("room"), "message" to name)
        connection.outputStream.use { out ->
            for ((k, v) in fields) out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n\r\n".toByteArray())
            out.write(bytes)
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    /** The app's one socket outlives its screens in a test run: each test starts with it quiet. */
    fun quietSocket() {
        if (runCatching { SocketHandler.mSocket }.isSuccess) {
            SocketHandler.mSocket.off()
            SocketHandler.mSocket.disconnect()
        }
    }

    /** Waits until no request of the app is running, then runs the answers they posted to the main looper. */
    fun settle() {
        val client = RetrofitClientSocket.getRetrofitInstance().callFactory() as OkHttpClient
        waitUntil { client.dispatcher().runningCallsCount() == 0 }
        waitUntil { true }
    }

    /** Runs the main looper, its delayed tasks too, until the condition holds. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
            Thread.sleep(20)
        }
    }
}
