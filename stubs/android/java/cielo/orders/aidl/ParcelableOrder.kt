// Stand-in for part of the Cielo LIO order SDK: the order, item and transaction as the order service hands them out.
package cielo.orders.aidl

import cielo.orders.domain.Status

import java.util.Date

data class ParcelableOrder(val id: String, val number: String?, val reference: String, val status: Status,
                           val clientId: String?, val accessToken: String?, val createdAt: Date,
                           val releaseDate: Date?, val updatedAt: Date, val items: List<ParcelableItem>,
                           val notes: String?, val payments: List<ParcelableTransaction>, val price: Long,
                           val pendingAmount: Long, val paidAmount: Long, val type: String)

data class ParcelableItem(val id: String, val sku: String, val name: String, val description: String?,
                          val unitPrice: Long, val amount: Long, val quantity: Int, val unitOfMeasure: String,
                          val details: String?, val reference: String?)

data class ParcelableTransaction(val id: String, val externalId: String?, val description: String?,
                                 val cieloCode: String, val authCode: String, val brand: String?, val mask: String?,
                                 val terminal: String?, val amount: Long, val paymentFields: String,
                                 val discountedAmount: Long, val accessKey: String?)
