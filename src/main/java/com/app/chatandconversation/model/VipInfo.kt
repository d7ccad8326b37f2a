/*
 * Plain mutable record of a user's id, name, picture, online count and vip flag, with defaults for
 * argument-free construction.
 */
package com.app.chatandconversation.model

class VipInfo {

    var id: String = "0"
    var username: String = ""
    var pic: String = ""
    var online: Int = 0
    var vip: Boolean = false

}
