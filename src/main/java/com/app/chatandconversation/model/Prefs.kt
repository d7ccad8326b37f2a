/*
 * Wraps the app's "Prefs" SharedPreferences with typed getters and setters for profile fields,
 * login, settings and counters, and also holds the panel show and hide animations used by dialogs.
 * Main(activity) must run before any getter or setter, because it sets the lateinit shared and
 * editor; calling one earlier throws UninitializedPropertyAccessException. Every setter writes
 * through that single editor and commits synchronously. ShowMenu and HideMenu use 300 ms YoYo
 * animations and need no Main call.
 */
package com.app.chatandconversation.model

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import com.app.chatandconversation.App
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class Prefs {
    lateinit var act :Activity
    lateinit var shared :SharedPreferences
    lateinit var editor :SharedPreferences.Editor

    /**
     * Must be called once per instance before any Get or Set method; it also stores the activity
     * in act.
     */
    fun Main(activity: Activity){
        act=activity
        this.shared = App.context.getSharedPreferences("Prefs", Context.MODE_PRIVATE)
        this.editor = shared.edit()
    }

    fun ShowMenu(re_up: RelativeLayout, anim: String){

        // Handler() binds to the calling thread's looper, so this must run on a looper thread such
        // as the main one. After 100 ms the view becomes visible and animates in. An unknown anim
        // string only makes it visible, with no animation.
        Handler().postDelayed(Runnable {
            re_up.visibility=View.VISIBLE
            when(anim){
                "fade" -> YoYo.with(Techniques.FadeIn)
                    .duration(300)
                    .repeat(0)
                    .playOn(re_up)
                "zoom" ->  YoYo.with(Techniques.ZoomIn)
                    .duration(300)
                    .repeat(0)
                    .playOn(re_up)
                "slide" ->  YoYo.with(Techniques.SlideInUp)
                    .duration(300)
                    .repeat(0)
                    .playOn(re_up)

            }
        }, 100)


    }

    /**
     * The exit animation starts at once. The view is hidden and the dialog dismissed 300 ms later,
     * matching the animation duration so the exit plays in full. A null dialog only hides the
     * view. An unknown anim string skips the animation but still hides the view after the delay.
     */
    fun HideMenu(re_up: RelativeLayout, dialog: Dialog?, anim: String){
        when(anim){
            "fade" -> YoYo.with(Techniques.FadeOut)
                .duration(300)
                .repeat(0)
                .playOn(re_up)
            "zoom" ->  YoYo.with(Techniques.ZoomOut)
                .duration(300)
                .repeat(0)
                .playOn(re_up)
            "slide" ->  YoYo.with(Techniques.SlideOutDown)
                .duration(300)
                .repeat(0)
                .playOn(re_up)

        }
        Handler().postDelayed(Runnable {
                re_up.visibility=View.INVISIBLE
                if(dialog!=null) {
                    dialog.dismiss()
                }
        }, 300)

    }

    // Replaces ASCII digits with Persian digits
    fun convertToPersianDigits(value: String): String {
        // Each replace maps one ASCII digit to a character that is not an ASCII digit, so the
        // order of the calls does not matter; for example, "105" becomes "۱۰۵".
        return value.replace("1", "۱")
            .replace("2", "۲")
            .replace("3", "۳")
            .replace("4", "۴")
            .replace("5", "۵")
            .replace("6", "۶")
            .replace("7", "۷")
            .replace("8", "۸")
            .replace("9", "۹")
            .replace("0", "۰")
    }

    /**
     * Clears only the login flag; token, user id and profile fields stay stored.
     */
    fun Logout(){
        SetLogin(false)
    }

    /**
     * String getters return "" when the key is absent; the nullable type comes from
     * SharedPreferences.getString.
     */
    fun GetUsername(): String? {
        return shared.getString("username", "")
    }
    fun SetUsername(name: String){
        editor.putString("username", name).commit()
    }

    fun GetGender(): String? {
        return shared.getString("gender", "")
    }
    fun SetGender(name: String){
        editor.putString("gender", name).commit()
    }

    fun GetAge(): String? {
        return shared.getString("age", "")
    }
    fun SetAge(name: String){
        editor.putString("age", name).commit()
    }



    fun GetCity(): String? {
        return shared.getString("city", "")
    }
    fun SetCity(name: String){
        editor.putString("city", name).commit()
    }

    fun GetState(): String? {
        return shared.getString("state", "")
    }
    fun SetState(name: String){
        editor.putString("state", name).commit()
    }

    fun GetBio(): String? {
        return shared.getString("bio", "")
    }
    fun SetBio(name: String){
        editor.putString("bio", name).commit()
    }

    fun GetToken(): String? {
        return shared.getString("token", "")
    }
    fun SetToken(name: String){
        editor.putString("token", name).commit()
    }

    fun GetUserId(): String? {
        // The user id is stored under the key "user_idd" and defaults to "0".
        return shared.getString("user_idd", "0").toString()
    }
    fun SetUserId(id: String){
        editor.putString("user_idd", id).commit()
    }

    fun GetAndroidId(): String? {
        return shared.getString("android_id", "")
    }
    fun SetAndroidId(name: String){
        editor.putString("android_id", name).commit()
    }

    fun GetProfile(): String? {
        return shared.getString("profile", "")
    }
    fun SetProfile(name: String){
        editor.putString("profile", name).commit()
    }

    fun GetLogin(): Boolean {
        return shared.getBoolean("login", false)
    }
    fun SetLogin(bo: Boolean){
        editor.putBoolean("login", bo).commit()
    }

    fun GetRate(): Boolean {
        return shared.getBoolean("rate", false)
    }
    fun SetRate(bo: Boolean){
        editor.putBoolean("rate", bo).commit()
    }

    fun GetSubscription(): Boolean {
        return shared.getBoolean("subscription", false)
    }
    fun SetSubscription(bo: Boolean){
        editor.putBoolean("subscription", bo).commit()
    }

    /**
     * The key is built by plain concatenation, so str "chat" with id "12" reads "free_chat12",
     * which starts at 0.
     */
    fun GetFree(str:String,id:String): Int {
        return shared.getInt("free_"+str+id, 0)
    }
    /**
     * Reads the current count and writes it back one higher, so the first call stores 1.
     */
    fun SetFree(str:String,id:String) {
        val ss = shared.getInt("free_" + str + id, 0) + 1
        editor.putInt("free_"+str+id, ss).commit()
    }

    fun GetBlock(): Boolean {
        return shared.getBoolean("block", false)
    }
    fun SetBlock(bo: Boolean){
        editor.putBoolean("block", bo).commit()
    }

    /**
     * Defaults to true, matching the default that MyFirebaseMessagingService reads for the same
     * key.
     */
    fun GetPushSound(): Boolean {
        return shared.getBoolean("push_sound", true)
    }
    fun SetPushSound(bo: Boolean){
        editor.putBoolean("push_sound", bo).commit()
    }

    fun GetPushNew(): Boolean {
        return shared.getBoolean("push_new", true)
    }
    fun SetPushNew(bo: Boolean){
        editor.putBoolean("push_new", bo).commit()
    }

    fun GetRules(): Boolean {
        return shared.getBoolean("rules", false)
    }
    fun SetRules(bo: Boolean){
        editor.putBoolean("rules", bo).commit()
    }

    fun GetProfileShow(): Boolean {
        return shared.getBoolean("profile_show", false)
    }
    fun SetProfileShow(bo: Boolean){
        editor.putBoolean("profile_show", bo).commit()
    }

    fun GetUpPic(): Int {
        return shared.getInt("up_pic", 0)
    }
    /**
     * Takes no value and adds one to the stored count on each call.
     */
    fun SetUpPic() {
        val ss = shared.getInt("up_pic", 0) + 1
        editor.putInt("up_pic", ss).commit()
    }

    fun GetNewDatabase(): Boolean {
        return shared.getBoolean("new_database", false)
    }
    fun SetNewDatabase(bo: Boolean){
        editor.putBoolean("new_database", bo).commit()
    }

    /**
     * The URL is stored under the key "url_domin".
     */
    fun SetDomin(url: String){
        editor.putString("url_domin", url).commit()
    }

    fun GetCountMess(): Boolean {
        return shared.getBoolean("count_mess", false)
    }
    fun SetCountMess(bo: Boolean){
        editor.putBoolean("count_mess", bo).commit()
    }

    fun GetRateCount(): Int {
        return shared.getInt("rate_count", 0)
    }
    /**
     * Each call raises rate_count by one.
     */
    fun SetRateCount() {
        val ss = shared.getInt("rate_count", 0) + 1
        editor.putInt("rate_count", ss).commit()
    }


    /**
     * The stored string is kept exactly as callers pass it.
     */
    fun GetArrayUser(): String? {
        return shared.getString("array_user", "")
    }
    fun SetArrayUser(str: String){
        editor.putString("array_user", str).commit()
    }

    fun GetOnline(): Boolean {
        return shared.getBoolean("online_user", false)
    }
    fun SetOnline(bo: Boolean){
        editor.putBoolean("online_user", bo).commit()
    }

    fun GetLikeCount(): Int {
        return shared.getInt("like_count", 0)
    }
    /**
     * Unlike the other counters, this overwrites like_count with the given value instead of
     * incrementing it.
     */
    fun SetLikeCount(ss: Int) {
        editor.putInt("like_count", ss).commit()
    }


}
