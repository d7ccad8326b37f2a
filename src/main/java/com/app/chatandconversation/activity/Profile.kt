/*
 * Edits the signed-in user's profile: the fields start from Prefs, a tap on the picture opens the
 * rules dialog, and a chosen image is copied into the cache and uploaded as a multipart part.
 * Saving sends the form together with the token and the stored picture URL. Prefs changes only
 * after the server answers with status true, and the screen then closes. The picture shown comes
 * from Prefs, or from a default man or woman image on the backend when none is stored.
 */
package com.app.chatandconversation.activity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.dialog.DialogRules
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import com.bumptech.glide.Glide

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File

class Profile : AppCompatActivity() {

    lateinit var prefs: Prefs
    lateinit var img_back: ImageView
    lateinit var img_profile: ImageView
    lateinit var edt_name: EditText
    lateinit var edt_age: EditText
    lateinit var edt_bio: EditText
    lateinit var radio_man: RadioButton
    lateinit var radio_women: RadioButton
    lateinit var spinner_state: Spinner
    lateinit var spinner_city: Spinner
    lateinit var txt_update: TextView

    val gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            UploadPic(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        prefs = Prefs()
        prefs.Main(this)

        img_back = findViewById(R.id.img_back)
        img_back.setOnClickListener { finish() }
        img_profile = findViewById(R.id.img_profile)
        img_profile.setOnClickListener {
            // The picker is not launched here; it opens only through ShowGallery.
            DialogRules().RulesDialog(prefs, this, true)
        }
        edt_name = findViewById(R.id.edt_name)
        edt_name.setText(prefs.GetUsername())
        edt_age = findViewById(R.id.edt_age)
        edt_age.setText(prefs.GetAge())
        edt_bio = findViewById(R.id.edt_bio)
        edt_bio.setText(prefs.GetBio())
        radio_man = findViewById(R.id.radio_man)
        radio_women = findViewById(R.id.radio_women)
        // Any stored gender other than the R.string.women text, including an empty one, checks
        // radio_man.
        if (prefs.GetGender() == getString(R.string.women)) {
            radio_women.isChecked = true
        } else {
            radio_man.isChecked = true
        }
        spinner_state = findViewById(R.id.spinner_state)
        spinner_city = findViewById(R.id.spinner_city)
        // The string templates turn a null state or city into the text "null".
        Register.SetStateCity(this, spinner_state, spinner_city, "${prefs.GetState()}", "${prefs.GetCity()}")
        txt_update = findViewById(R.id.txt_update)
        txt_update.setOnClickListener { UpdateProfile() }
        ShowPic()
    }

    fun ShowPic() {
        var url = prefs.GetProfile().toString()
        // An empty URL means no picture has been uploaded yet, so the default image matching the
        // stored gender is shown.
        if (url == "") {
            url = App.urlProfile + if (prefs.GetGender() == getString(R.string.man)) "man.png" else "woman.png"
        }
        Glide.with(this).load(url).into(img_profile)
    }

    // Called by the picture rules dialog once it is closed
    fun ShowGallery() {
        gallery.launch("image/*")
    }

    fun UploadPic(uri: Uri) {
        // Every upload by this user reuses one file name, so a new pick overwrites the earlier
        // copy in the cache.
        val file = File(cacheDir, "profile_" + prefs.GetUserId() + ".jpg")
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        val body = RequestBody.create(MediaType.parse("image/*"), file)
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        apiInterface.upload_pic(prefs.GetUserId(), file.name, part).enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                if (response.code() == 200 && response.body()!!.status == true) {
                    // The URL the server returns is stored, and UpdateProfile later sends it as
                    // the profile field.
                    prefs.SetProfile(response.body()!!.url.toString())
                    ShowPic()
                    App.ShowToastSuccess(getString(R.string.succses))
                } else {
                    Log.e(App.logName, response.message())
                    // Shows the server's message when a body exists, else the HTTP reason text.
                    App.ShowToastError(response.body()?.message ?: response.message())
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }
        })
    }

    fun UpdateProfile() {
        val name = edt_name.text.toString().trim()
        val age = edt_age.text.toString().trim()
        // Only name and age are required; an empty bio is sent as is.
        if (name == "" || age == "") {
            App.ShowToastError(getString(R.string.tost_profile))
            return
        }
        // Gender is stored as the same localized text that onCreate and ShowPic compare against.
        val gender = if (radio_man.isChecked) getString(R.string.man) else getString(R.string.women)
        // Reads whatever Register.SetStateCity filled the spinners with and left selected.
        val city = spinner_city.selectedItem.toString()
        val state = spinner_state.selectedItem.toString()
        val bio = edt_bio.text.toString().trim()
        val apiInterface = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        // The picture is sent as the URL in Prefs, so only an upload that UploadPic already saved
        // takes part in the form.
        apiInterface.update_profile(prefs.GetToken(), name, prefs.GetProfile(), gender, age, city, state, bio)
            .enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                    if (response.code() == 200) {
                        val data = response.body()!!
                        if (data.status == true) {
                            // A rejected or failed update leaves Prefs untouched and keeps the
                            // screen open for another try.
                            prefs.SetUsername(name)
                            prefs.SetAge(age)
                            prefs.SetGender(gender)
                            prefs.SetCity(city)
                            prefs.SetState(state)
                            prefs.SetBio(bio)
                            App.ShowToastSuccess("${data.message}")
                            finish()
                        } else {
                            App.ShowToastError("${data.message}")
                        }
                    } else {
                        Log.e(App.logName, response.message())
                        App.ShowToastError(response.message())
                    }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                }
            })
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
