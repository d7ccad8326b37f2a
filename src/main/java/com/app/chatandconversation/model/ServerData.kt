/*
 * Shapes of the backend's JSON answers, filled by Gson from matching field names. Message is one
 * flat answer used by single-object calls such as register. Users and its three subclasses share a
 * status and a list of User. UserChat nests Room entries, and ChatType wraps a list of the
 * model-level ChatType. A missing key keeps the default shown: null for objects, 0 for ints and an
 * empty list.
 */
package com.app.chatandconversation.model

/**
 * Answers of the backend, parsed by Gson. Only the fields that the screens read are here.
 */
class ServerData {

    /**
     * Register reads status, message, id and the profile fields from this. Every field is
     * nullable, so readers must handle a missing key.
     */
    class Message {
        var status: Boolean? = null
        var message: String? = null
        var id: String? = null
        var token: String? = null
        var username: String? = null
        var profile: String? = null
        var bio: String? = null
        var gender: String? = null
        var age: String? = null
        var city: String? = null
        var state: String? = null
        var data: String? = null
        var url: String? = null
        var room: String? = null
        var type: String? = null
        var subscription: String? = null
        var user_count: Int = 0
    }

    class User {
        var id: String? = null
        var user_id: String? = null
        var username: String? = null
        var profile: String? = null
        var age: String? = null
        var city: String? = null
        var online: Int = 0
    }

    /**
     * It is open so that GetLike, Vip and UserSearch reuse the same status and product fields
     * without adding any.
     */
    open class Users {
        var status: Boolean? = null
        var product: List<User> = emptyList()
    }

    class GetLike : Users()

    class Vip : Users()

    class UserSearch : Users()

    class UserChat {
        var status: Boolean? = null
        var product: List<Room> = emptyList()

        class Room {
            var id: String? = null
            var user_id: String? = null
            var username: String? = null
            var profile: String? = null
            var message: String? = null
            var data: String? = null
            var room: String? = null
            var type: String? = null
            var online: Int = 0
            var vip: Int = 0
            var unseen: Int = 0
        }
    }

    class ChatType {
        var status: Boolean? = null
        /**
         * The name is fully qualified because the nested ChatType class would otherwise shadow the
         * model class of the same name.
         */
        var product: List<com.app.chatandconversation.model.ChatType> = emptyList()
    }
}
