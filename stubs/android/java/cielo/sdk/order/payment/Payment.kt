// Stand-in for part of the Cielo LIO order SDK: a payment of an order.
package cielo.sdk.order.payment

/** A payment the launcher approved; paymentFields holds what the launcher reported (product codes, installments, EC). */
data class Payment(val id: String, val cieloCode: String, val authCode: String, val amount: Long,
                   val paymentFields: Map<String, String?> = emptyMap(), val externalId: String? = null,
                   val description: String? = null, val brand: String? = null, val mask: String? = null,
                   val terminal: String? = null, val discountedAmount: Long = 0, val accessKey: String? = null)
