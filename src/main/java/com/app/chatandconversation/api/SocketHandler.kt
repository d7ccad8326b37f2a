/*
 * Holds one shared Socket.IO client built from the Retrofit client's base URL. setSocket must run
 * before getSocket, because reading the lateinit mSocket before assignment throws. Both methods
 * are synchronized on the object.
 */
package com.app.chatandconversation.api

import android.util.Log

import com.app.chatandconversation.App

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URISyntaxException

object SocketHandler {

    lateinit var mSocket: Socket

    @Synchronized
    fun setSocket() {
        try {
            mSocket = IO.socket(RetrofitClientSocket.GetBaseUrl())
        } catch (e: URISyntaxException) {
            Log.e(App.logName, e.toString())
        }
    }

    @Synchronized
    fun getSocket(): Socket {
        return mSocket
    }

}
