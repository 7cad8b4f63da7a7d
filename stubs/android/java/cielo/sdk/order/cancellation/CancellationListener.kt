// Stand-in for part of the Cielo LIO order SDK: what the app hears of a cancellation.
package cielo.sdk.order.cancellation

import cielo.orders.domain.Order

interface CancellationListener {
    fun onSuccess(order: Order)
    fun onError(message: String)
}
