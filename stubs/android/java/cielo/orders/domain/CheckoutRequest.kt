// Stand-in for part of the Cielo LIO order SDK: the checkout and cancellation requests.
package cielo.orders.domain

import cielo.sdk.order.payment.Payment

/** A checkout: empty product codes let the customer choose on the launcher; a null merchantCode means the terminal's EC. */
class CheckoutRequest @JvmOverloads constructor(val orderId: String, val value: Long, val primaryCode: String = "",
                                                val secondaryCode: String = "", val installments: Int = 0,
                                                val email: String = "", val merchantCode: String? = null)

/** Cancels value (all of it by default) of one payment of an order. */
class CancellationRequest @JvmOverloads constructor(val orderId: String, val payment: Payment,
                                                    val value: Long = payment.amount, val merchantCode: String? = null)
