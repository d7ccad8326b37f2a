/*
 * Mutable holder for one chat message; id fields default to "0" and the other text fields to
 * empty.
 */
package com.app.chatandconversation.model

class ChatType {
    var id:String="0"
    var my_id:String="0"
    var user_id:String="0"
    var room:String=""
    var message:String=""
    var time:String=""
    var type:String=""
    var data:String=""
    var path:String=""
    var gallery:String=""
    var file_name:String=""
    var message_replay:String=""
    var title_replay:String=""
    var id_replay:String="0"

    var seen:Int=0
    var downloadId:Int=0

    var tarikh:Boolean=false
    var viewId:Int=0

}
