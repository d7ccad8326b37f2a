/*
 * Builds one shared Retrofit client whose base URL is read from the app's "Prefs" shared
 * preferences, or a built-in default, with "conversation/" appended. The instance is created on
 * the first getRetrofitInstance call and cached in a static field. It uses lenient Gson so
 * slightly malformed JSON still parses, and 20-second read and write timeouts.
 */
package com.app.chatandconversation.api;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;

import com.app.chatandconversation.App;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientSocket {

    public static String GetBaseUrl(){
        SharedPreferences pref = App.Companion.getContext().getSharedPreferences("Prefs", MODE_PRIVATE);
        String url_domin = pref.getString("url_domin", "https://chat-backend.example/");
        return url_domin + "conversation/";
    }

    private static Retrofit retrofit = null;

    public static Retrofit getRetrofitInstance() {
        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        // The base URL is read only here, so a url_domin saved after the first call does not reach
        // the cached instance.
        if (retrofit == null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(GetBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okClient)
                    .build();
        }
        return retrofit;
    }
}
