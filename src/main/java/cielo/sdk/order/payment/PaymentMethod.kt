package cielo.sdk.order.payment

/**
 * Holds the [primaryCode] and the [secondaryCode] of the products that identify the type of a payment transaction.
 */
data class PaymentMethod(var primaryCode: String = "", var secondaryCode: String = "")
