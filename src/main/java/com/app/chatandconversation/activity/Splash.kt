/*
 * Startup screen that decides whether the user goes on to Main or to Register. On create, it
 * clears any stored login once, guarded by a database flag. It then either forwards an already
 * logged-in user straight to Main or starts a login that sends the device's ANDROID_ID and the
 * package name. That login retries through GetLogin's own callbacks. The asynchronous results set
 * either the stored login flag or the active field, and the continue button's click handler reads
 * both to pick the next screen. GetDomin separately fetches a domain and saves it to Prefs.
 */
package com.app.chatandconversation.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Splash : AppCompatActivity() {

    //View
    lateinit var txt_sign: TextView
    lateinit var txt_private: TextView
    lateinit var txt_continuation: TextView

    //Class
    lateinit var prefs: Prefs

    //Variable
    var android_id: String = ""
    /**
     * Remaining login attempts, read and decremented only by GetLogin.
     */
    var counter: Int = 5
    /**
     * Becomes true when the server answers 200 with status false or when attempts run out, and
     * lets the continue button open Register.
     */
    var active: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        prefs = Prefs()
        // Runs before any other Prefs call below.
        prefs.Main(this)

        // Runs only while the new-database flag is unset: the stored login is cleared and the flag
        // set, so later launches skip this reset.
        if (!prefs.GetNewDatabase()) {
            prefs.Logout()
            prefs.SetNewDatabase(true)
        }

        txt_sign = findViewById(R.id.txt_sign)
        txt_private = findViewById(R.id.txt_private)
        txt_private.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(App.urlPrivate)
            startActivity(browserIntent)
        }

        txt_continuation = findViewById(R.id.txt_continuation)
        txt_continuation.setOnClickListener {
            // A stored login is checked before active, so a logged-in user always reaches Main. If
            // neither holds, for example while the login call is pending or when ANDROID_ID was
            // empty, only a toast is shown.
            when {
                prefs.GetLogin() -> {
                    startActivity(Intent(this, Main::class.java))
                    finish()
                }
                active -> {
                    startActivity(Intent(this, Register::class.java))
                    finish()

                }
                else -> App.ShowToastSuccess(getString(R.string.please))
            }
        }

        //Provera da li je vec logovan
        if (!prefs.GetLogin()) {
            android_id =
                Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID)

            //Ignorisanje podataka u slucaju da se u slucaju da se ne poseduje android_id
            if (android_id != "") {
                // Stored first, then used by GetLogin, which sends the android_id field.
                prefs.SetAndroidId(android_id)
                GetLogin()
            }
        } else {
            txt_sign.visibility = View.INVISIBLE
            startActivity(Intent(this, Main::class.java))
            finish()
        }

        // Reached in both branches, so the domain request is also enqueued after finish() for a
        // logged-in user.
        GetDomin()
    }

    //Dobavljane domena sa servera
    fun GetDomin() {
        val apiService = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        val data = apiService.get_domin()

        data.enqueue(object : Callback<ServerData.Message> {
            override fun onResponse(call: Call<ServerData.Message>,
                                    response: Response<ServerData.Message>
            ) {
                // The domain is saved only for HTTP 200 with status true; other answers and
                // failures leave the stored value unchanged.
                if (response.code() == 200 && response.body()!!.status == true) {
                    prefs.SetDomin(response.body()!!.url.toString())
                }
            }

            override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                Log.e(App.logName, t.toString())
            }
        })
    }

    //Dobavljane podataka sa servera
    fun GetLogin() {
        // counter starts at 5, so there are at most five attempts. Each non-200 answer or failed
        // call decrements it and retries, and at zero registration is allowed.
        if (counter > 0) {
            val apiService =
                RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
            val data = apiService.login(App.packageName, android_id)

            data.enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(call: Call<ServerData.Message>,
                                        response: Response<ServerData.Message>
                ) {
                    if (response.code() == 200) {
                        // Status true stores the account fields and sets the login flag, so the
                        // next continue tap opens Main; status false instead allows Register.
                        if (response.body()!!.status == true) {
                            //Cuvanje vrednosnti
                            prefs.SetToken(response.body()!!.token.toString())
                            prefs.SetUserId(response.body()!!.id!!)
                            prefs.SetUsername(response.body()!!.username.toString())
                            prefs.SetProfile(response.body()!!.profile.toString())
                            prefs.SetBio(response.body()!!.bio.toString())
                            prefs.SetGender(response.body()!!.gender.toString())
                            prefs.SetAge(response.body()!!.age.toString())
                            prefs.SetCity(response.body()!!.city.toString())
                            prefs.SetState(response.body()!!.state.toString())
                            prefs.SetLogin(true)

                            // Hidden only after a successful login from this screen.
                            txt_sign.visibility = View.INVISIBLE
                        } else {
                            active = true
                        }
                    } else {
                        Log.e(App.logName, response.message())
                        Log.e(App.logName, response.code().toString())
                        App.ShowToastError(response.message())
                        counter -= 1
                        // Each retry enqueues a fresh call and shows its own error toast, so a
                        // server that keeps failing produces one toast per attempt.
                        GetLogin()
                    }
                }

                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                    counter -= 1
                    GetLogin()
                }
            })
        } else {
            active = true
        }
    }

    //Za Kalegraf
    override fun attachBaseContext(newBase: Context?) {
        // ViewPump wraps the base context so that view inflation in this activity passes through
        // it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    //Za back dugme
    override fun onBackPressed() {
        // Back only closes the splash without opening another screen.
        finish()
    }
}
