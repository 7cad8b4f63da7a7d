/*
 * Reads payment product data from a content provider and resolves payment options against it.
 * getPaymentCodes maps a PaymentCode to a primary and secondary name pair. getPaymentMethod then
 * searches the product list built by getPaymentTypes for names containing those strings, ignoring
 * case, and throws when either code stays unresolved. getPaymentTypes groups consecutive cursor
 * rows into PrimaryProduct objects, each holding its secondary products. The remaining helpers
 * check a merchant code against another provider path and read the version system property.
 */
package cielo.sdk.order.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri

import cielo.orders.domain.extension.build
import cielo.orders.domain.extension.addSecondaryProduct
import cielo.orders.domain.product.PrimaryProduct
import cielo.orders.domain.product.ProductsColumnsNames
import cielo.sdk.order.payment.PaymentCode
import cielo.sdk.order.payment.PaymentMethod
import cielo.sdk.ordermanager.R

import java.security.InvalidParameterException
import java.util.NoSuchElementException

/**
 * With the "V1" default, an unset property makes isLioV1 true and both isLioV2 and isLioX false.
 */
internal fun isLioV1() =
    System.getProperty("cielo.lio.version", "V1")?.let { it == "V1" } ?: false

internal fun isLioV2() =
    System.getProperty("cielo.lio.version", "V1")?.let { it == "V2" } ?: false

internal fun isLioX() =
    System.getProperty("cielo.lio.version", "V1")?.let { it == "X" } ?: false

internal fun checkMerchantCodeEnabled(context: Context, ec: String, primaryProduct: String, secondaryProduct: String): Boolean {
    val selectionArgs = arrayOf(primaryProduct, secondaryProduct)
    val multipointUri = Uri.parse("content://com.m4u.cielomobile.financeiro.provider/multipoint")
    val cursor: Cursor? = context.contentResolver.query(multipointUri, null, null, selectionArgs, null)

    cursor?.apply {
        // Only the column at index 2 is compared with ec. The first row is tested here, and the
        // loop below resumes from the second row. An empty cursor fails both checks, and a null
        // cursor skips straight to false.
        if (moveToFirst() && ec == getString(2)) {
            close()
            return true
        }
        while (moveToNext()) {
            if (ec == getString(2)) {
                close()
                return true
            }
        }
        // The cursor is closed on every path where it is non-null, whether or not a match is
        // found.
        close()
    }

    return false
}


/**
 * A null code throws, while a code missing from the when below returns a PaymentMethod with both
 * codes empty.
 */
internal fun getPaymentCodes(context: Context, code: PaymentCode?): PaymentMethod {
    if (code == null) {
        throw InvalidParameterException("Código de pagamento não deve ser nulo.")
    }
    var method = PaymentMethod()
    when (code) {
        // Each branch can throw NoSuchElementException when no product matches its name pair.
        PaymentCode.DEBITO_AVISTA -> method = context.getPaymentMethod("DEBITO", "VISTA")
        PaymentCode.DEBITO_PREDATADO -> method = context.getPaymentMethod("DEBITO", "PRE")
        PaymentCode.CREDITO_AVISTA -> method = context.getPaymentMethod("CREDITO", "VISTA")
        PaymentCode.CREDITO_PARCELADO_LOJA -> method = context.getPaymentMethod("CREDITO", "PARCELADO LOJA")
        PaymentCode.CREDITO_PARCELADO_ADM -> method = context.getPaymentMethod("CREDITO", "PARCELADO ADM")
        PaymentCode.CREDITO_PARCELADO_BNCO -> method = context.getPaymentMethod("CREDITO", "PARCELADO BANCO")
        PaymentCode.CARTAO_LOJA_AVISTA -> method = context.getPaymentMethod("CARTAO LOJA", "VISTA")
        PaymentCode.CARTAO_LOJA_PARCELADO_LOJA -> method = context.getPaymentMethod("CARTAO LOJA", "PARCELADO LOJA")
        PaymentCode.CARTAO_LOJA_PARCELADO -> method = context.getPaymentMethod("CARTAO LOJA", "PARCELADO")
        PaymentCode.PRE_AUTORIZACAO -> method = context.getPaymentMethod("PRE-AUT", "PRE-AUTORIZACAO")
        PaymentCode.VOUCHER_ALIMENTACAO -> method = context.getPaymentMethod("VOUCHER", "ALIMENTACAO")
        PaymentCode.VOUCHER_REFEICAO -> method = context.getPaymentMethod("VOUCHER", "REFEICAO")
        PaymentCode.VISAVALE_ALIMENTACAO -> method = context.getPaymentMethod("VISA VALE", "ALIMENTACAO")
        PaymentCode.VISAVALE_REFEICAO -> method = context.getPaymentMethod("VISA VALE", "REFEICAO")
        else -> Unit
    }
    return method
}

@Throws(NoSuchElementException::class)
private fun Context.getPaymentMethod(primaryName: String, secondaryName: String): PaymentMethod =
    getPaymentTypes(this).let {
        var method = PaymentMethod()
        // Every primary whose name contains primaryName overwrites primaryCode, so the last match
        // wins. Within it, each matching secondary likewise overwrites secondaryCode. For example,
        // "PARCELADO" also matches a secondary named "PARCELADO LOJA", and whichever comes last is
        // kept.
        for (primary: PrimaryProduct in it) {
            primary.takeIf { with(it.name) { contains(primaryName, true) } }
                ?.apply { method.primaryCode = primary.code }
                ?.let {
                    primary.secondaryProducts.filter {
                        with(it.name) { contains(secondaryName, true) }
                    }.forEach {
                        method.apply { secondaryCode = it.code }
                    }
                }
        }
        when {
            // This catches a primary that matched without any matching secondary, as well as no
            // match at all.
            method.primaryCode.isEmpty() || method.secondaryCode.isEmpty() ->
                throw NoSuchElementException(getString(R.string.payment_method_exception))
            else -> method
        }
    }

/**
 * A null or empty cursor yields an empty list rather than an error.
 */
internal fun getPaymentTypes(context: Context): List<PrimaryProduct> {
    val rawAvailableProductsUri: (String) -> Uri = { Uri.parse("content://com.m4u.cielomobile.financeiro.provider/$it") }
    val cursor: Cursor? = context.contentResolver.query(rawAvailableProductsUri("products"), null, null, null, null)
    // A null or empty cursor returns an empty list, and a non-null cursor is still closed first.
    if (cursor == null || !cursor.moveToFirst()) {
        cursor?.close()
        return emptyList()
    }
    return mutableListOf<PrimaryProduct>().apply {
        cursor.use { it.apply {
            moveToFirst()
            // Rows for the same primary id are expected to be adjacent. For example, ids 1,1,2
            // give two products, the first holding two secondaries, while ids 1,2,1 give three
            // separate products.
            val columnId: Int = getColumnIndex(ProductsColumnsNames.PRIMARY_PRODUCT_ID)
            // Rows of the same primary product are consecutive; track the current one
            var currentPrimary = PrimaryProduct().also {
                // The first row always starts the first product, so that product and its secondary
                // are added before the loop begins.
                it.build(cursor)
                it.addSecondaryProduct(cursor)
                add(it)
            }
            while (cursor.moveToNext()) {
                cursor.getLong(columnId).also {  id ->
                    when {
                        // A row with the current id only adds a secondary, and any other id starts
                        // and appends a new product.
                        id == currentPrimary.id ->
                            currentPrimary.addSecondaryProduct(cursor)
                        else ->
                            currentPrimary = PrimaryProduct().also {
                                it.build(cursor)
                                it.addSecondaryProduct(cursor)
                                add(it)
                            }
                    }
                }
            }
            close()
        } }
    }
}
