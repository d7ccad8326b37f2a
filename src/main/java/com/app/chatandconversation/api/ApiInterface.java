/*
 * Declares the chat server's HTTP endpoints as a Retrofit service, so a proxy built from it turns
 * each method call into a request on a path relative to the client's base URL. Nearly every method
 * is a form-encoded POST whose @Field names become body parameters; upload_file and upload_pic
 * send multipart bodies, and get_domin is the only GET. Each method returns an unexecuted Call
 * that the caller must run with execute or enqueue. The converter maps the JSON reply onto one of
 * the ServerData nested types, and most calls name the requesting user my_id and the other party
 * user_id.
 */
package com.app.chatandconversation.api;

import com.app.chatandconversation.model.ServerData;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiInterface {

    /**
     * Unlike the other like endpoints, this one sends a gender alongside user_id and no my_id.
     */
    @FormUrlEncoded
    @POST("like/set_like_main")
    Call<ServerData.Message> set_like_main(
            @Field("gender") String gender,
            @Field("user_id") String user_id
    );


    /**
     * get_like and get_block both decode into ServerData.GetLike, so a change to that type's
     * fields affects both lists; page selects which slice is returned.
     */
    @FormUrlEncoded
    @POST("like/get_like")
    Call<ServerData.GetLike> get_like(
            @Field("page") Integer page,
            @Field("my_id") String my_id
    );



    @FormUrlEncoded
    @POST("block/get_block")
    Call<ServerData.GetLike> get_block(
            @Field("page") Integer page,
            @Field("my_id") String my_id
    );


    /**
     * The only parameter is the page number; passing null omits it from the body.
     */
    @FormUrlEncoded
    @POST("room/get_vip")
    Call<ServerData.Vip> get_vip(
            @Field("page") Integer page
    );



    @FormUrlEncoded
    @POST("user/get_info")
    Call<ServerData.Message> get_info(
            @Field("id") String id
    );


    @FormUrlEncoded
    @POST("user/get_search")
    Call<ServerData.UserSearch> get_search(
            @Field("page") Integer page,
            @Field("type") String type,
            @Field("age_start") Integer age_start,
            @Field("age_end") Integer age_end,
            @Field("city") String city,
            @Field("gender") String gender
    );


    /**
     * Takes the same filters as get_search but no page or type, so the results are not requested
     * in pages.
     */
    @FormUrlEncoded
    @POST("user/get_search_online")
    Call<ServerData.UserSearch> get_search_online(
            @Field("city") String city,
            @Field("gender") String gender,
            @Field("age_start") Integer age_start,
            @Field("age_end") Integer age_end
    );



    /**
     * Matches on username in place of a page number, with the same optional filters as get_search.
     */
    @FormUrlEncoded
    @POST("user/get_search_user")
    Call<ServerData.UserSearch> get_search_user(
            @Field("username") String username,
            @Field("type") String type,
            @Field("age_start") Integer age_start,
            @Field("age_end") Integer age_end,
            @Field("city") String city,
            @Field("gender") String gender
    );


    /**
     * Both subscription calls identify the user by token rather than by my_id.
     */
    @FormUrlEncoded
    @POST("user/get_subscription")
    Call<ServerData.Message> get_subscription(
            @Field("token") String token,
            @Field("push") Integer push
    );


    @FormUrlEncoded
    @POST("user/set_subscription")
    Call<ServerData.Message> set_subscription(
            @Field("product_id") String product_id,
            @Field("token") String token
    );


    /**
     * update_seen, edit_message and remove_item each address a single message by its id within a
     * room.
     */
    @FormUrlEncoded
    @POST("update_seen")
    Call<ServerData.Message> update_seen(
            @Field("id") String id,
            @Field("room") String room,
            @Field("user_id") String user_id
    );


    @FormUrlEncoded
    @POST("delete_file")
    Call<ServerData.Message> delete_file(
            @Field("file_name") String file_name
    );



    @FormUrlEncoded
    @POST("room/set_chat")
    Call<ServerData.Message> set_chat(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );


    @FormUrlEncoded
    @POST("report/report")
    Call<ServerData.Message> report(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id,
            @Field("room") String room
    );


    @FormUrlEncoded
    @POST("like/set_like")
    Call<ServerData.Message> set_like(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );


    @FormUrlEncoded
    @POST("like/remove_like")
    Call<ServerData.Message> remove_like(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );



    @FormUrlEncoded
    @POST("block/remove_block")
    Call<ServerData.Message> remove_block(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );


    @FormUrlEncoded
    @POST("like/get_mylike")
    Call<ServerData.Message> get_mylike(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );



    @FormUrlEncoded
    @POST("room/get_user_chat")
    Call<ServerData.UserChat> get_user_chat(
            @Field("page") Integer page,
            @Field("my_id") String my_id
    );



    @FormUrlEncoded
    @POST("room/update_push_chat")
    Call<ServerData.Message> update_push_chat(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );


    @FormUrlEncoded
    @POST("user/get_last_visit")
    Call<ServerData.Message> get_last_visit(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );




    @FormUrlEncoded
    @POST("room/update_last_visit")
    Call<ServerData.Message> update_last_visit(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );


    @FormUrlEncoded
    @POST("edit_message")
    Call<ServerData.Message> edit_message(
            @Field("id") String id,
            @Field("room") String room,
            @Field("message") String message
    );


    /**
     * delete_history and delete_chat send identical fields and differ only in path, so what each
     * removes is decided by the server.
     */
    @FormUrlEncoded
    @POST("delete_history")
    Call<ServerData.Message> delete_history(
            @Field("room") String room,
            @Field("type") String type
    );


    @FormUrlEncoded
    @POST("delete_chat")
    Call<ServerData.Message> delete_chat(
            @Field("room") String room,
            @Field("type") String type
    );


    @FormUrlEncoded
    @POST("remove_item")
    Call<ServerData.Message> remove_item(
            @Field("id") String id,
            @Field("room") String room
    );




    /**
     * Chat history is fetched one page at a time for a room and decoded into ServerData.ChatType
     * rather than ServerData.Message.
     */
    @FormUrlEncoded
    @POST("get_chat")
    Call<ServerData.ChatType> get_chat(
            @Field("page") Integer page,
            @Field("room") String room,
            @Field("type") String type
    );


    /**
     * Both count calls return their number inside a ServerData.Message reply rather than in a
     * dedicated type.
     */
    @FormUrlEncoded
    @POST("block/get_count_block")
    Call<ServerData.Message> get_count_block(
            @Field("my_id") String my_id
    );


    @FormUrlEncoded
    @POST("like/get_count_like")
    Call<ServerData.Message> get_count_like(
            @Field("my_id") String my_id
    );


    @FormUrlEncoded
    @POST("block/set_block")
    Call<ServerData.Message> set_block(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id
    );


    /**
     * Sends a text message; the id_replay, title_replay, message_replay and sub fields are shared
     * with upload_file, so a change to them concerns both calls.
     */
    @FormUrlEncoded
    @POST("type_chat")
    Call<ServerData.Message> type_chat(
            @Field("my_id") String my_id,
            @Field("user_id") String user_id,
            @Field("room") String room,
            @Field("message") String message,
            @Field("id_replay") String id_replay,
            @Field("title_replay") String title_replay,
            @Field("message_replay") String message_replay,
            @Field("sub") Integer sub
    );



    @Multipart
    @POST("upload_file")
    Call<ServerData.Message> upload_file(
            @Part("my_id") String my_id,
            @Part("user_id") String user_id,
            @Part("room") String room,
            @Part("message") String message,
            @Part("gallery") String gallery,
            @Part("id_replay") String id_replay,
            @Part("title_replay") String title_replay,
            @Part("message_replay") String message_replay,
            @Part("sub") Integer sub,
            @Part MultipartBody.Part file);




    /**
     * The path carries a .php suffix, unlike upload_file.
     */
    @Multipart
    @POST("upload_file.php")
    Call<ServerData.Message> upload_pic(
            @Part("id") String id,
            @Part("name_pic") String name_pic,
            @Part MultipartBody.Part file
    );






    /**
     * login and register both send packagename and android_id; register adds the profile fields,
     * with age passed as a String, while the searches pass ages as Integer.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<ServerData.Message> login(
            @Field("packagename") String packagename,
            @Field("android_id") String android_id);


    /**
     * Profile edits are keyed by token, and a null argument omits that field from the body.
     */
    @FormUrlEncoded
    @POST("user/update_profile")
    Call<ServerData.Message> update_profile(
            @Field("token") String token,
            @Field("username") String username,
            @Field("profile") String profile,
            @Field("gender") String gender,
            @Field("age") String age,
            @Field("city") String city,
            @Field("state") String state,
            @Field("bio") String bio
    );



    @FormUrlEncoded
    @POST("user/register")
    Call<ServerData.Message> register(
            @Field("packagename") String packagename,
            @Field("android_id") String android_id,
            @Field("username") String username,
            @Field("gender") String gender,
            @Field("age") String age,
            @Field("city") String city,
            @Field("state") String state
    );


    @FormUrlEncoded
    @POST("user/set_device_id")
    Call<ServerData.Message> set_device_id(
            @Field("token") String token,
            @Field("device_id") String device_id
    );


    /**
     * The only call with no parameters; its path resolves against the same base URL as every other
     * endpoint.
     */
    @GET("get_domin.php")
    Call<ServerData.Message> get_domin();

}
