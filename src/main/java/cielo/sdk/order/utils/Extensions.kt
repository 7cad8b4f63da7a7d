/*
 * Converts domain orders, items and payments into their parcelable forms. The order conversion
 * builds its item and payment lists element by element through the other two extensions, so
 * changes to either of them carry over into every converted order. Credentials are the only data
 * taken from outside the order itself.
 */
package cielo.sdk.order.utils

import cielo.orders.aidl.ParcelableItem
import cielo.orders.aidl.ParcelableOrder
import cielo.orders.aidl.ParcelableTransaction
import cielo.orders.domain.Credentials
import cielo.orders.domain.Item
import cielo.orders.domain.Order
import cielo.sdk.order.payment.Payment

import com.google.gson.Gson

/**
 * A null credentials argument leaves both clientId and accessToken null rather than failing.
 */
internal fun Order.toParcelable(credentials: Credentials?): ParcelableOrder =
    ParcelableOrder(
        id = id,
        number = number,
        reference = reference,
        status = status,
        clientId = credentials?.clientID,
        accessToken = credentials?.accessToken,
        createdAt = createdAt,
        releaseDate = releaseDate,
        updatedAt = updatedAt,
        items = items.map { it.toParcelable() },
        notes = notes,
        payments = payments.map { it.toParcelable() },
        price = price,
        pendingAmount = pendingAmount,
        paidAmount = paidAmount,
        type = type
    )

internal fun Item.toParcelable(): ParcelableItem =
    ParcelableItem(
        id = id,
        sku = sku,
        name = name,
        description = description,
        unitPrice = unitPrice,
        amount = amount,
        quantity = quantity,
        unitOfMeasure = unitOfMeasure,
        details = details,
        reference = reference
    )

internal fun Payment.toParcelable(): ParcelableTransaction {
    // The paymentFields value is serialized to a JSON string with a new Gson instance on each
    // call, so the parcelable carries text rather than the original object.
    val paymentFieldsJson = Gson().toJson(paymentFields)
    // The arguments are positional, so their order must match the ParcelableTransaction
    // constructor's parameter order exactly.
    return ParcelableTransaction(
        id,
        externalId,
        description,
        cieloCode,
        authCode,
        brand,
        mask,
        terminal,
        amount,
        paymentFieldsJson,
        discountedAmount,
        accessKey
    )
}
