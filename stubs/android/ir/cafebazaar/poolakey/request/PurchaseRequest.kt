// Stand-in for the store's billing library (Poolakey) purchase request, which no reachable registry serves.
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String?)
