/*
 * Mutable holder for one chat list entry; vip, unseen and online are integers defaulting to 0.
 */
package com.app.chatandconversation.model

class UserChat {

    var id:String="0"
    var user_id:String="0"
    var room:String=""
    var username:String=""
    var message:String=""
    var pic:String=""
    var data:String=""
    var vip:Int=0
    var type:String=""
    var unseen:Int=0
    var online:Int=0
}
