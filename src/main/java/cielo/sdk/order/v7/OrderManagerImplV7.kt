/*
 * Maps a PaymentCode to its primary and secondary code strings through getPaymentCodes, then
 * forwards to the string-code checkout overloads. Apart from the two overloads with neither
 * installments nor ec, every path lands in OrderManagerImplv6, so the merchant check and integer
 * parsing there still apply. The Store, Adm and Bnk families fix the code to
 * CREDITO_PARCELADO_LOJA, CREDITO_PARCELADO_ADM or CREDITO_PARCELADO_BNCO and always send an empty
 * email. Variants without an ec argument read the merchant code from InfoManager settings, falling
 * back to an empty string when the settings or merchantCode is null. Variants with options pass
 * the map on unchanged.
 */
package cielo.sdk.order.v7

import android.content.Context

import cielo.orders.domain.Credentials
import cielo.orders.domain.Settings
import cielo.sdk.info.InfoManager
import cielo.sdk.order.payment.PaymentCode
import cielo.sdk.order.payment.PaymentListener
import cielo.sdk.order.utils.getPaymentCodes
import cielo.sdk.order.v5.OrderManagerImplv6

import java.util.HashMap

open class OrderManagerImplV7(credentials: Credentials, context: Context) : OrderManagerImplv6(credentials, context) {

    /**
     * Trace: the code pair goes to the v6 overload without options, which adds an empty map, so no
     * TOKENIZE extra is sent.
     */
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, paymentCode)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments, email, ec, paymentListener)
    }

    /**
     * Only the codes are forwarded, with no installments, email or ec. The merchant code is chosen
     * by the shorter string-code overload, not here.
     */
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, paymentCode)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, paymentListener)
    }

    /**
     * With an ec but no installments, this sends 0 installments and an empty email, so
     * INSTALLMENTS carries 0L.
     */
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, paymentCode)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode,0, "", ec, paymentListener)
    }

    /**
     * Store installment credit, with the merchant code read from device settings at call time. A
     * new InfoManager is created on each call.
     */
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_LOJA)
        val settingsStone: Settings? = InfoManager().getSettings(context)
        // An empty fallback still reaches checkMerchantCodeEnabled, which decides whether the call
        // throws InvalidParameterException.
        val ec: String = settingsStone?.merchantCode ?: ""
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode,  installments,   "", ec,paymentListener)
    }

    /**
     * Follows the same steps as the settings-based Store variant, with CREDITO_PARCELADO_ADM as
     * the code.
     */
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_ADM)
        val settingsStone: Settings? = InfoManager().getSettings(context)
        val ec : String = settingsStone?.merchantCode?: ""
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode,   installments, "", ec, paymentListener)
    }

    /**
     * Follows the same steps again, with CREDITO_PARCELADO_BNCO as the code.
     */
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_BNCO)
        val settingsStone: Settings? = InfoManager().getSettings(context)
        val ec : String = settingsStone?.merchantCode?: ""
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,  "",  ec,  paymentListener)
    }

    /**
     * Works like the settings-based Store variant, except the caller's ec is used and settings are
     * never read.
     */
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_LOJA)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"", ec,  paymentListener)
    }

    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_ADM)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"",  ec, paymentListener)
    }

    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_BNCO)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"",  ec, paymentListener)
    }

    /**
     * The options map is handed on as is, so a TOKENIZE entry reaches the Intent only if its value
     * is a Boolean.
     */
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, paymentCode)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments, email, ec, options, paymentListener)
    }

    /**
     * Works like the listener-only PaymentCode overload, but the options go on to the shorter
     * string-code overload that takes a map.
     */
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, paymentCode)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, options, paymentListener)
    }

    /**
     * Sends 0 installments and an empty email, as the ec-only overload does, but keeps the
     * caller's options.
     */
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, paymentCode)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode,0, "", ec, options, paymentListener)
    }

    /**
     * The settings lookup and empty fallback match the Store variant without options; only the
     * options argument differs.
     */
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_LOJA)
        val settingsStone: Settings? = InfoManager().getSettings(context)
        val ec : String = settingsStone?.merchantCode ?: ""
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"",  ec, options, paymentListener)
    }

    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_ADM)
        val settingsStone: Settings? = InfoManager().getSettings(context)
        val ec : String = settingsStone?.merchantCode?: ""
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"",  ec, options, paymentListener)
    }

    /**
     * Bank installment credit with options; the merchant code again comes from settings, or is
     * empty when absent.
     */
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_BNCO)
        val settingsStone: Settings? = InfoManager().getSettings(context)
        val ec: String = settingsStone?.merchantCode?: ""
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"", ec, options,paymentListener)
    }

    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_LOJA)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode,  paymentCodesDefinitions.secondaryCode, installments,"",  ec, options, paymentListener)
    }

    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_ADM)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"",  ec, options, paymentListener)
    }

    /**
     * Fixes the bank code and an empty email, and forwards the caller's ec and options to the v6
     * overload that takes a map.
     */
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) {
        val paymentCodesDefinitions = getPaymentCodes(context, PaymentCode.CREDITO_PARCELADO_BNCO)
        checkoutOrder(orderId, value, paymentCodesDefinitions.primaryCode, paymentCodesDefinitions.secondaryCode, installments,"",  ec, options, paymentListener)
    }
}
