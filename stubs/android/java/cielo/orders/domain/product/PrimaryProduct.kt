// Stand-in for part of the Cielo LIO order SDK: the payment products the launcher's provider lists.
package cielo.orders.domain.product

/** A payment type (DEBITO, CREDITO, VOUCHER...) and its variants (A VISTA, PARCELADO LOJA...). */
class PrimaryProduct {
    var id: Long = 0
    var code: String = ""
    var name: String = ""
    val secondaryProducts: MutableList<SecondaryProduct> = mutableListOf()
}

class SecondaryProduct(val code: String, val name: String)

/** Columns of content://com.m4u.cielomobile.financeiro.provider/products: one row per secondary product. */
object ProductsColumnsNames {
    const val PRIMARY_PRODUCT_ID = "PRIMARY_PRODUCT_ID"
    const val PRIMARY_PRODUCT_CODE = "PRIMARY_PRODUCT_CODE"
    const val PRIMARY_PRODUCT_NAME = "PRIMARY_PRODUCT_NAME"
    const val SECONDARY_PRODUCT_CODE = "SECONDARY_PRODUCT_CODE"
    const val SECONDARY_PRODUCT_NAME = "SECONDARY_PRODUCT_NAME"
}
