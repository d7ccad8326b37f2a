// Stand-in for the store's billing library (Poolakey), which no reachable registry serves. There is no
// store here: the connection succeeds, but every purchase fails as unpaid and nothing is consumed,
// unless a test itself approves a purchase with Payment.approveNextPurchase.
package ir.cafebazaar.poolakey

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context, config: PaymentConfiguration) {

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        ConnectionCallback().apply(callback).succeed()
        return Connection()
    }

    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest,
                        callback: PurchaseCallback.() -> Unit) {
        val purchase = PurchaseCallback().apply(callback)
        purchase.began()
        val token = approvedToken
        approvedToken = null
        if (token == null) {
            purchase.failed(IllegalStateException("unpaid: ${request.productId}"))
        } else {
            consumable.add(token)
            purchase.succeed(PurchaseInfo(token, request.productId, request.payload))
        }
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val consume = ConsumeCallback().apply(callback)
        if (consumable.remove(purchaseToken)) consume.succeed() else consume.failed(IllegalStateException("not purchased"))
    }

    companion object {
        private var approvedToken: String? = null
        private val consumable = HashSet<String>()

        /** For tests only: the next purchase succeeds with this token. */
        fun approveNextPurchase(purchaseToken: String) {
            approvedToken = purchaseToken
        }
    }
}

class Connection {
    fun disconnect() {}
}

class PurchaseInfo(val purchaseToken: String, val productId: String, val payload: String?)

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { succeed = block }
    /**
     * connectionFailed and disconnected keep no block here, so they never run; in Poolakey they
     * are called when the store's service cannot be bound or the connection drops.
     */
    fun connectionFailed(block: (Throwable) -> Unit) {}
    fun disconnected(block: () -> Unit) {}
}

class PurchaseCallback {
    internal var began: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) {}
    fun purchaseSucceed(block: PurchaseInfo.() -> Unit) { succeed = block }
    /**
     * failedToBeginFlow and purchaseCanceled blocks are dropped as well, so no purchase is ever
     * reported as canceled.
     */
    fun purchaseCanceled(block: () -> Unit) {}
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
}

class ConsumeCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}
