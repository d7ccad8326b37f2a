/*
 * Screen where the user picks one of three subscription plans and buys it through the Poolakey
 * payment library. onCreate opens the payment connection, binds the views and starts the banner
 * scroll. Tapping a plan sets the shared sku field and the button label. The buy button launches
 * the purchase, reports the sku to the server, and then consumes the purchase. onDestroy cancels
 * the timer and closes the payment connection.
 */
package com.app.chatandconversation.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.app.chatandconversation.App
import com.app.chatandconversation.R
import com.app.chatandconversation.api.ApiInterface
import com.app.chatandconversation.api.RetrofitClientSocket
import com.app.chatandconversation.model.Prefs
import com.app.chatandconversation.model.ServerData
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class Shop : AppCompatActivity() {
    lateinit var prefs: Prefs
    lateinit var txt_shop: TextView
    lateinit var img_back: ImageView
    lateinit var re_360: RelativeLayout
    lateinit var re_180: RelativeLayout
    lateinit var re_1: RelativeLayout
    lateinit var scrollView: HorizontalScrollView


    private var paymentConfiguration: PaymentConfiguration? = null
    private var payment: Payment? = null
    private var paymentConnection: Connection? = null

    /**
     * Same value SelectSub assigns for code 2, so buying without tapping a plan purchases that
     * plan.
     */
    var sku = "sub_6"

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        window?.statusBarColor = resources.getColor(R.color.status_2)

        prefs = Prefs()
        prefs.Main(this@Shop)

        // Runs before the views are bound because it only builds the payment objects; ShopBtn
        // relies on payment being set.
        SetBazaar()

        scrollView = findViewById(R.id.scrollView)
        re_1 = findViewById(R.id.re_1)
        re_1.setOnClickListener { SelectSub(re_1, 1) }
        re_180 = findViewById(R.id.re_180)
        re_180.setOnClickListener { SelectSub(re_180, 2) }
        re_360 = findViewById(R.id.re_360)
        re_360.setOnClickListener { SelectSub(re_360, 3) }
        txt_shop = findViewById(R.id.txt_shop)
        txt_shop.setOnClickListener { ShopBtn() }
        img_back = findViewById(R.id.img_back)
        img_back.setOnClickListener { finish() }


        SetPic()
    }

    fun SetBazaar() {
        // With Enable, the library checks purchase data against this public key.
        val securityCheck = SecurityCheck.Enable(rsaPublicKey = App.RSA_KEY)
        paymentConfiguration = PaymentConfiguration(securityCheck)

        payment = Payment(context = this@Shop, config = paymentConfiguration!!)

        // The returned Connection is kept only so onDestroy can disconnect it; of the connection
        // events, only a failure is shown to the user.
        paymentConnection = payment?.connect {
            connectionSucceed {
            }

            connectionFailed {
                App.ShowToastError(getString(R.string.error_3))
            }

            disconnected {
            }
        }
    }

    // Scrolls the banner one pixel every 10 ms and restarts from the beginning once the end is reached
    fun SetPic() {
        // scrollPos holds the scrollX the previous tick expects. At the end, scrollX++ is clamped,
        // yet scrollPos still grows, so the next tick sees a mismatch and resets to 0. For
        // example, with a maximum of 500, the tick at 500 leaves scrollX at 500 and sets scrollPos
        // to 501, so the following tick jumps back to 0.
        var scrollPos = 0
        scrollView.scrollX = scrollPos
        // Consumes every touch so the user cannot drag; a manual scroll would make scrollX differ
        // from scrollPos and snap the banner back to 0.
        scrollView.setOnTouchListener(View.OnTouchListener { _, _ -> true })
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's own thread, so view changes are posted to the UI
                // thread.
                runOnUiThread {
                    if (scrollView.scrollX == scrollPos) {
                        scrollView.scrollX++
                        if (scrollView.scrollX != 0) {
                            scrollPos++
                        }
                    } else {
                        scrollView.scrollX = 0
                        scrollPos = 0
                    }
                }
            }
        }, 0, 10)
    }

    /**
     * Clears all three highlights before marking the tapped one. Code 1 maps to sub_1, 2 to sub_6,
     * and any other value to sub_20.
     */
    fun SelectSub(re: RelativeLayout, co: Int) {
        re_360.setBackgroundResource(R.drawable.rectangle1815)
        re_180.setBackgroundResource(R.drawable.rectangle1815)
        re_1.setBackgroundResource(R.drawable.rectangle1815)
        re.setBackgroundResource(R.drawable.rectangle1816)
        when (co) {
            1 -> {
                txt_shop.text = getString(R.string.btn_shop_1)
                sku = "sub_1"
            }
            2 -> {
                txt_shop.text = getString(R.string.btn_shop_2)
                sku = "sub_6"
            }
            else -> {
                txt_shop.text = getString(R.string.btn_shop_3)
                sku = "sub_20"
            }
        }
    }

    fun ShopBtn() {
        // The device's Android id is attached as the payload. If payment is null, nothing happens.
        val purchaseRequest = PurchaseRequest(productId = sku, payload = prefs.GetAndroidId())
        payment?.purchaseProduct(
            registry = activityResultRegistry,
            request = purchaseRequest
        ) {
            purchaseFlowBegan {
            }

            failedToBeginFlow {
                App.ShowToastError(getString(R.string.error_2))
            }

            purchaseSucceed {
                // The server is told first; the purchase is consumed only after the server
                // accepts.
                SetSubscription(purchaseToken)
            }
            purchaseCanceled {
            }

            purchaseFailed {
                App.ShowToastError(getString(R.string.error_1))
            }
        }
    }

    fun SetSubscription(purchaseToken: String) {
        val retrofit: Retrofit = RetrofitClientSocket.getRetrofitInstance()
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
        // Sends the current sku and the stored user token. The purchase token is only used later,
        // for consuming.
        val call = apiInterface.set_subscription(sku, prefs.GetToken())
        call?.enqueue(object : Callback<ServerData.Message?> {
            override fun onResponse(call: Call<ServerData.Message?>?, response: Response<ServerData.Message?>?) {
                // Consumes the purchase only when the server reports status true; otherwise the
                // server's message is shown.
                if (response?.body()!!.status == true) {
                    MasraMahsol(purchaseToken)
                } else {
                    App.ShowToastError(response.body()!!.message.toString())
                }
            }

            // On network failure the purchase stays unconsumed and the local flag is not set.
            override fun onFailure(call: Call<ServerData.Message?>?, t: Throwable) {
                Log.e(App.logName, t.toString())
                App.ShowToastError(getString(R.string.internet))
            }
        })
    }

    /**
     * Consumes the purchase so the product can be bought again. The local subscription flag is set
     * only after the consume succeeds; on failure nothing is shown and the flag is unchanged.
     */
    fun MasraMahsol(token: String) {
        payment?.consumeProduct(
            purchaseToken = token,
        ) {
            consumeSucceed {
                prefs.SetSubscription(true)
                App.ShowToastSuccess(getString(R.string.succses))
            }
            consumeFailed {

            }
        }
    }

    override fun onDestroy() {
        // Stops the banner ticks and closes the payment connection before the activity is torn
        // down.
        timer?.cancel()
        paymentConnection?.disconnect()
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context with ViewPump so inflated views pass through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Null until SetPic runs; onDestroy cancels it.
     */
    var timer: Timer? = null
}
