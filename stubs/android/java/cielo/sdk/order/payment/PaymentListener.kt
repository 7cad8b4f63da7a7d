// Stand-in for part of the Cielo LIO order SDK: what the app hears of a checkout.
package cielo.sdk.order.payment

import cielo.orders.domain.Order

interface PaymentListener {
    /** The launcher took the checkout. */
    fun onStart()
    /** Approved: the order with the new payment. */
    fun onPayment(order: Order)
    /** The customer gave up on the launcher. */
    fun onCancel()
    /** Declined or failed, with the launcher's reason. */
    fun onError(message: String)
}
