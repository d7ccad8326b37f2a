/*
 * Collects a name, age, gender, state and city, sends them to the backend's register call, and on
 * a successful answer copies the returned account into Prefs and opens Main. The companion reads a
 * state-to-cities map from assets and wires two spinners so the city list follows the chosen
 * state, preselecting a given state and city when both are found. The active flag blocks a second
 * tap while a request is running, and both Retrofit callbacks clear it again.
 */
package com.app.chatandconversation.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Register : AppCompatActivity() {

    companion object {

        // States and their cities, from assets/cities.json ({"state": ["city", ...]})
        fun GetStates(activity: Activity): JSONObject {
            // The asset is opened and parsed again on each call. A malformed file throws
            // JSONException out of SetStateCity.
            return JSONObject(activity.assets.open("cities.json").bufferedReader().use { it.readText() })
        }

        // Fills the state spinner and lets the city spinner follow the chosen state
        fun SetStateCity(activity: Activity, spinner_state: Spinner, spinner_city: Spinner, state: String, city: String) {
            val states = GetStates(activity)
            // Spinner positions index into this list, so the listener below maps a position back
            // to its state key through names.
            val names = states.keys().asSequence().toList()
            spinner_state.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, names)
            // The city adapter is replaced on each state change, including the first selection
            // made at the end of this method. A previously chosen city therefore falls back to the
            // new list's first entry.
            spinner_state.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val array = states.getJSONArray(names[position])
                    val cities = (0 until array.length()).map { array.getString(it) }
                    spinner_city.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, cities)
                    // A city is preselected only when the chosen state is the one passed in. For
                    // example, with state "" no key matches, so the first city of whatever state
                    // is selected stays selected.
                    if (names[position] == state && cities.contains(city)) {
                        spinner_city.setSelection(cities.indexOf(city))
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // indexOf gives -1 for an unknown or empty state, and maxOf turns that into 0, the
            // first state.
            spinner_state.setSelection(maxOf(0, names.indexOf(state)))
        }
    }

    lateinit var prefs: Prefs
    lateinit var edt_name: EditText
    lateinit var edt_age: EditText
    lateinit var radio_man: RadioButton
    lateinit var radio_women: RadioButton
    lateinit var spinner_state: Spinner
    lateinit var spinner_city: Spinner
    lateinit var txt_sign: TextView
    /**
     * This is false from the moment a request is enqueued until onResponse or onFailure runs. Taps
     * on txt_sign are ignored in between.
     */
    var active = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        prefs = Prefs()
        prefs.Main(this)

        edt_name = findViewById(R.id.edt_name)
        edt_age = findViewById(R.id.edt_age)
        radio_man = findViewById(R.id.radio_man)
        radio_women = findViewById(R.id.radio_women)
        // One radio button is always checked to start with. SetRegister sends the women label
        // whenever radio_man is not checked.
        radio_man.isChecked = true
        spinner_state = findViewById(R.id.spinner_state)
        spinner_city = findViewById(R.id.spinner_city)
        // Empty state and city select the first state and its first city.
        SetStateCity(this, spinner_state, spinner_city, "", "")
        txt_sign = findViewById(R.id.txt_sign)
        txt_sign.setOnClickListener {
            if (active) {
                SetRegister()
            }
        }
    }

    fun SetRegister() {
        val name = edt_name.text.toString().trim()
        val age = edt_age.text.toString().trim()
        // Both fields are trimmed first, so whitespace-only input is refused too. The age is not
        // checked for digits.
        if (name == "" || age == "") {
            App.ShowToastError(getString(R.string.tost_profile))
            return
        }
        val gender = if (radio_man.isChecked) getString(R.string.man) else getString(R.string.women)
        // This must be cleared before enqueue, so a tap arriving before the answer cannot start a
        // second registration.
        active = false
        val apiService = RetrofitClientSocket.getRetrofitInstance().create(ApiInterface::class.java)
        // The arguments are the package name, device id, name, gender label, age, city and state.
        // The spinners' current items are sent as text.
        apiService.register(App.packageName, prefs.GetAndroidId(), name, gender, age,
            spinner_city.selectedItem.toString(), spinner_state.selectedItem.toString())
            .enqueue(object : Callback<ServerData.Message> {
                override fun onResponse(call: Call<ServerData.Message>, response: Response<ServerData.Message>) {
                    active = true
                    // Only HTTP 200 is read as a body. Any other code shows the response's reason
                    // text.
                    if (response.code() == 200) {
                        val data = response.body()!!
                        // A status of false or null means the backend refused the registration,
                        // and its message is shown.
                        if (data.status == true) {
                            prefs.SetToken(data.token.toString())
                            // The id must be present, because !! throws here before the login flag
                            // is set.
                            prefs.SetUserId(data.id!!)
                            prefs.SetUsername(data.username.toString())
                            prefs.SetProfile(data.profile.toString())
                            prefs.SetBio(data.bio.toString())
                            prefs.SetGender(data.gender.toString())
                            prefs.SetAge(data.age.toString())
                            prefs.SetCity(data.city.toString())
                            prefs.SetState(data.state.toString())
                            // The login flag is written after every account field, so a reader
                            // that sees it true also finds the account stored.
                            prefs.SetLogin(true)
                            startActivity(Intent(this@Register, Main::class.java))
                            // Finishing removes the form, so Back from Main does not return to it.
                            finish()
                        } else {
                            App.ShowToastError("${data.message}")
                        }
                    } else {
                        Log.e(App.logName, response.message())
                        App.ShowToastError(response.message())
                    }
                }

                // Unreachable hosts, timeouts and unparsable bodies all end here with the generic
                // internet message.
                override fun onFailure(call: Call<ServerData.Message>, t: Throwable) {
                    active = true
                    Log.e(App.logName, t.toString())
                    App.ShowToastError(getString(R.string.internet))
                }
            })
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is wrapped with ViewPump, and a null context throws at the !!.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }
}
