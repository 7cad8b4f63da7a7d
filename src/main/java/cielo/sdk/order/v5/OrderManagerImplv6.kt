/*
 * Runs the same launch as the v5 checkout, but the merchant code comes from the caller's ec
 * argument. That code is first checked by checkMerchantCodeEnabled against the two payment codes,
 * and a failed check throws InvalidParameterException with a localized message before anything
 * else runs. The overload without options forwards an empty map.
 */
package cielo.sdk.order.v5

import android.content.Context
import android.content.Intent

import cielo.orders.domain.Credentials
import cielo.sdk.order.payment.PaymentListener
import cielo.sdk.order.utils.checkMerchantCodeEnabled
import cielo.sdk.ordermanager.R

import java.security.InvalidParameterException
import java.util.HashMap

open class OrderManagerImplv6(credentials: Credentials, context: Context) : OrderManagerImplv5(credentials, context) {

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String,
                               installments: Int, email: String, ec: String, paymentListener: PaymentListener) {
        checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, email, ec, hashMapOf(), paymentListener)
    }

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String,
                               installments: Int, email: String, ec: String, options: HashMap<String, Any>,
                               paymentListener: PaymentListener) {

        // This check runs before the integer parsing, so a rejected ec is reported ahead of a
        // non-numeric code.
        if (!checkMerchantCodeEnabled(context, ec, primaryCode, secondaryCode)){
            throw InvalidParameterException(context.getString(R.string.invalid_ec_exception))
        }

        // Fails with NumberFormatException when the codes are not numeric
        primaryCode.toInt()
        secondaryCode.toInt()
        val requestIntent = Intent("cielo.launcher.CHECKOUT")

        requestIntent.putExtra("ORDER_ID", orderId)
        requestIntent.putExtra("AMOUNT", value)
        requestIntent.putExtra("PRIMARY_CODE", primaryCode)
        requestIntent.putExtra("SECONDARY_CODE", secondaryCode)
        // This is sent as a Long extra, so 3 arrives as 3L and a receiver must read this key with
        // a long getter, whereas the v5 body puts an Int.
        requestIntent.putExtra("INSTALLMENTS", installments.toLong())
        // The ec argument is used directly; the inherited settings are ignored here.
        requestIntent.putExtra("MERCHANT_ID", ec)
        requestIntent.putExtra("EMAIL", email)

        if (options.isNotEmpty() && options.containsKey("TOKENIZE")) {
            requestIntent.putExtra("TOKENIZE", options["TOKENIZE"] as Boolean)
        }
        // The listener is registered even when context is null and no Intent is started.
        setPaymentListener(paymentListener)
        context?.apply {
            requestIntent.putExtra("CALLER_ID", packageName)
            requestIntent.`package` = "cielo.launcher"
            startActivity(requestIntent)
        }

    }

}
