/*
 * Plain mutable record of user details where online is an Int, unlike the Boolean dialog flag; all
 * fields have defaults.
 */
package com.app.chatandconversation.model

class UserSearch {

    var id: String = "0"
    var username: String = ""
    var city: String = ""
    var age: String = ""
    var pic: String = ""
    var online: Int = 0
    var dialog: Boolean = false
}
