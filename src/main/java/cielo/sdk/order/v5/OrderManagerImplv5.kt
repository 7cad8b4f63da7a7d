/*
 * Builds a checkout Intent for the cielo.launcher package and starts it, after registering the
 * listener that receives the payment outcome. The overload without options forwards an empty map,
 * so both paths share one body. Both codes are checked as integers before any extra is written.
 * TOKENIZE is the only entry read from the options map.
 */
package cielo.sdk.order.v5

import android.content.Context
import android.content.Intent

import cielo.orders.domain.Credentials
import cielo.sdk.order.payment.PaymentListener
import cielo.sdk.order.v4.OrderManagerImplv4

import java.util.HashMap

open class OrderManagerImplv5(credentials: Credentials, context: Context) : OrderManagerImplv4(credentials, context) {

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String,
                               installments: Int, email: String, paymentListener: PaymentListener) {
        checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, email, hashMapOf(), paymentListener)
    }

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String,
                               installments: Int, email: String, options: HashMap<String, Any>,
                               paymentListener: PaymentListener) {
        // Fails with NumberFormatException when the codes are not numeric
        primaryCode.toInt()
        // The parsed values are thrown away and serve only as a check; "9999999999" also throws
        // because it exceeds the Int range.
        secondaryCode.toInt()
        val requestIntent = Intent("cielo.launcher.CHECKOUT")

        requestIntent.putExtra("ORDER_ID", orderId)
        requestIntent.putExtra("AMOUNT", value)
        requestIntent.putExtra("PRIMARY_CODE", primaryCode)
        requestIntent.putExtra("SECONDARY_CODE", secondaryCode)
        requestIntent.putExtra("INSTALLMENTS", installments)
        requestIntent.putExtra("EMAIL", email)
        // This comes from the inherited settings, and is stored as a null extra when settings is
        // null.
        requestIntent.putExtra("MERCHANT_ID", settings?.merchantCode)

        if (options.isNotEmpty() && options.containsKey("TOKENIZE")) {
            // A value that is not a Boolean throws ClassCastException here, before anything is
            // launched.
            requestIntent.putExtra("TOKENIZE", options["TOKENIZE"] as Boolean)
        }
        // The listener is replaced even when context is null and no Intent is started.
        setPaymentListener(paymentListener)
        context?.apply {
            requestIntent.putExtra("CALLER_ID", packageName)
            requestIntent.`package` = "cielo.launcher"
            startActivity(requestIntent)
        }
    }
}
