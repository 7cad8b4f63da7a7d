// Stand-in for part of the Cielo LIO order SDK: the order, its items and a page of orders.
package cielo.orders.domain

import cielo.sdk.order.payment.Payment

import java.util.Date

enum class Status { DRAFT, ENTERED, PAID, CANCELED }

/**
 * An order of the LIO order service. Its price is the sum of its items, and what its payments have not
 * covered is pending.
 */
class Order(val id: String, var reference: String) {
    var number: String? = null
    var status: Status = Status.DRAFT
    val createdAt: Date = Date()
    var releaseDate: Date? = null
    var updatedAt: Date = createdAt
    val items: MutableList<Item> = mutableListOf()
    var notes: String? = null
    val payments: MutableList<Payment> = mutableListOf()
    var type: String = "PAYMENT"
    val price: Long get() = items.sumOf { it.amount }
    val paidAmount: Long get() = payments.sumOf { it.amount }
    val pendingAmount: Long get() = price - paidAmount
}

/** An order line; amount is unitPrice times quantity, in cents. */
data class Item @JvmOverloads constructor(val id: String, val sku: String, val name: String, val unitPrice: Long,
                                          val quantity: Int, val unitOfMeasure: String = "UNIDADE",
                                          val description: String? = null, val details: String? = null,
                                          val reference: String? = null) {
    val amount: Long get() = unitPrice * quantity
}

class ResultOrders(val results: List<Order>, val totalItems: Int)
