/*
 * Collects notification settings through chained setters, then show() reads the channel id, name
 * and description from string resources, registers that channel on Android O and later, and posts
 * the notification under id. The large icon and the big picture are fetched from their URLs inside
 * show() itself, so the call blocks for as long as those downloads take. A URL that is empty or
 * fails to load leaves that part out. The id also serves as the request code of the tap intent, so
 * each id keeps its own action.
 */
package com.app.chatandconversation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.app.chatandconversation.exceptions.NotifyDefaultChannelInfoNotFoundException
import com.app.chatandconversation.helpers.ResourcesHelper
import java.net.URL

/**
 * Builds and posts one notification on the channel that the strings notify_channel_id,
 * notify_channel_name and notify_channel_description describe.
 */
class Notify private constructor(private val context: Context) {

    /**
     * Each level pairs the importance a channel is created with on Android O and later with the
     * priority older versions read from the builder.
     */
    enum class NotifyImportance(val channel: Int, val priority: Int) {
        HIGH(NotificationManager.IMPORTANCE_HIGH, NotificationCompat.PRIORITY_HIGH)
    }

    /**
     * Used both for manager.notify and as the PendingIntent request code; posting again with the
     * same id replaces the earlier notification, and FLAG_UPDATE_CURRENT updates its pending
     * intent's extras.
     */
    private var id = 0
    private var title = ""
    private var content = ""
    private var smallIcon = 0
    /**
     * Holds a color resource id, not a color value: show() resolves it through
     * ContextCompat.getColor, and 0 leaves the color unset.
     */
    private var color = 0
    /**
     * An empty string means no large icon; loadBitmap returns null for it without a request.
     */
    private var largeIcon = ""
    private var circular = false
    private var picture = ""
    private var action: Intent? = null
    private var autoCancel = true
    private var silent = false
    private var importance = NotifyImportance.HIGH

    fun setId(id: Int) = apply { this.id = id }
    fun setTitle(title: String) = apply { this.title = title }
    fun setContent(content: String) = apply { this.content = content }
    fun setSmallIcon(icon: Int) = apply { smallIcon = icon }
    fun setColor(colorRes: Int) = apply { color = colorRes }
    fun setLargeIcon(url: String) = apply { largeIcon = url }
    /**
     * Only turns rounding on; no setter turns it back off for this instance.
     */
    fun largeCircularIcon() = apply { circular = true }
    fun setPicture(url: String) = apply { picture = url }
    fun setAction(intent: Intent) = apply { action = intent }
    fun setAutoCancel(auto: Boolean) = apply { autoCancel = auto }
    fun setSilent(silent: Boolean) = apply { this.silent = silent }
    fun setImportance(importance: NotifyImportance) = apply { this.importance = importance }

    fun show() {
        val channelId: String
        val channelName: String
        val channelDescription: String
        try {
            channelId = ResourcesHelper.getStringResourceByKey(context, "notify_channel_id")
            channelName = ResourcesHelper.getStringResourceByKey(context, "notify_channel_name")
            channelDescription = ResourcesHelper.getStringResourceByKey(context, "notify_channel_description")
        } catch (e: Resources.NotFoundException) {
            // Any of the three keys missing surfaces as NotifyDefaultChannelInfoNotFoundException
            // instead of the resource exception.
            throw NotifyDefaultChannelInfoNotFoundException()
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name and description, so
            // the importance given here takes effect only the first time the channel is made.
            val channel = NotificationChannel(channelId, channelName, importance.channel)
            channel.description = channelDescription
            manager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(autoCancel)
            .setSilent(silent)
            .setPriority(importance.priority)
        if (color != 0) builder.setColor(ContextCompat.getColor(context, color))
        loadBitmap(largeIcon)?.let { builder.setLargeIcon(if (circular) round(it) else it) }
        loadBitmap(picture)?.let { builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it)) }
        action?.let {
            // FLAG_IMMUTABLE keeps the intent fixed once created; newer Android versions require a
            // mutability flag on every PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        manager.notify(id, builder.build())
    }

    private fun loadBitmap(url: String): Bitmap? {
        if (url.isEmpty()) return null
        return try {
            // Opens the URL synchronously on the calling thread; decodeStream yields null for data
            // it cannot decode.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    private fun round(bitmap: Bitmap): Bitmap {
        // Crops to the shorter side: a 200×120 bitmap gives a 120×120 output with a circle of
        // radius 60 centred at (60, 60), and because the shader draws from the top-left, the
        // rightmost 80 columns are cut off.
        val size = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }

    companion object {
        /**
         * Lets Java callers write Notify.build(context) as a static call.
         */
        @JvmStatic
        fun build(context: Context) = Notify(context)
    }
}
