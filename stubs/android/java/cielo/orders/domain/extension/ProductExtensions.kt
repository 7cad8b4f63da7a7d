// Stand-in for part of the Cielo LIO order SDK: filling products from the provider's rows.
package cielo.orders.domain.extension

import android.database.Cursor

import cielo.orders.domain.product.PrimaryProduct
import cielo.orders.domain.product.ProductsColumnsNames
import cielo.orders.domain.product.SecondaryProduct

/** Takes the primary product of the cursor's current row. */
fun PrimaryProduct.build(cursor: Cursor) {
    id = cursor.getLong(cursor.getColumnIndexOrThrow(ProductsColumnsNames.PRIMARY_PRODUCT_ID))
    code = cursor.getString(cursor.getColumnIndexOrThrow(ProductsColumnsNames.PRIMARY_PRODUCT_CODE))
    name = cursor.getString(cursor.getColumnIndexOrThrow(ProductsColumnsNames.PRIMARY_PRODUCT_NAME))
}

/** Appends the secondary product of the cursor's current row. */
fun PrimaryProduct.addSecondaryProduct(cursor: Cursor) {
    secondaryProducts.add(SecondaryProduct(
        cursor.getString(cursor.getColumnIndexOrThrow(ProductsColumnsNames.SECONDARY_PRODUCT_CODE)),
        cursor.getString(cursor.getColumnIndexOrThrow(ProductsColumnsNames.SECONDARY_PRODUCT_NAME))))
}
