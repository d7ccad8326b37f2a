/*
 * Plain mutable record with two ids, a username, profile and type; every field has a default, so
 * it needs no constructor arguments.
 */
package com.app.chatandconversation.model

class UserLike {

    var id: String = "0"
    var username: String = ""
    var profile: String = ""
    var userId: String = "0"
    var type: String = ""
}
