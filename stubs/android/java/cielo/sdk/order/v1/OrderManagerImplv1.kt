// Stand-in for part of the Cielo LIO order SDK: the base implementation, a plain in-process LIO order service.
package cielo.sdk.order.v1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import cielo.orders.domain.CancellationRequest
import cielo.orders.domain.CheckoutRequest
import cielo.orders.domain.Credentials
import cielo.orders.domain.Order
import cielo.orders.domain.ResultOrders
import cielo.orders.domain.Settings
import cielo.orders.domain.Status
import cielo.sdk.info.InfoManager
import cielo.sdk.order.BaseOrderManager
import cielo.sdk.order.ServiceBindListener
import cielo.sdk.order.cancellation.CancellationListener
import cielo.sdk.order.payment.Payment
import cielo.sdk.order.payment.PaymentCode
import cielo.sdk.order.payment.PaymentListener
import cielo.sdk.order.utils.SecureRandom
import cielo.sdk.order.utils.getPaymentTypes
import cielo.sdk.order.utils.toParcelable

import java.util.Date
import java.util.HashMap

/**
 * Orders live in memory for the whole process. A checkout is an explicit cielo.launcher.CHECKOUT intent, as
 * OrderManagerImplv5 sends it; the launcher answers with CHECKOUT_RESULT broadcasts to the caller's package
 * (STATUS STARTED, then APPROVED, DECLINED or CANCELED, with the CHECKOUT's extras and, when approved,
 * AUTH_CODE and CIELO_CODE), which reach the listener last given to setPaymentListener. Checkouts by
 * e-mail, EC or PaymentCode belong to later launcher levels (v5, v6, V7) and are unsupported here.
 */
open class OrderManagerImplv1(private val credentials: Credentials, protected val context: Context) : BaseOrderManager {

    companion object {
        const val CHECKOUT_RESULT = "cielo.sdk.order.CHECKOUT_RESULT"
        /**
         * Unlike the SDK, where orders are kept by the terminal's order service and outlive the
         * app, these orders exist only in this process's memory and are lost when it ends.
         */
        private val orders = LinkedHashMap<String, Order>()
    }

    protected val settings: Settings? get() = InfoManager().getSettings(context)
    private var paymentListener: PaymentListener? = null
    private var bindListener: ServiceBindListener? = null
    private var listening = false
    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, result: Intent) = deliver(result)
    }

    fun setPaymentListener(listener: PaymentListener) {
        paymentListener = listener
        if (!listening) {
            val filter = IntentFilter(CHECKOUT_RESULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.applicationContext.registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED)
            else context.applicationContext.registerReceiver(resultReceiver, filter)
            listening = true
        }
    }

    private fun deliver(result: Intent) {
        val listener = paymentListener ?: return
        when (result.getStringExtra("STATUS")) {
            "STARTED" -> listener.onStart()
            "CANCELED" -> listener.onCancel()
            "APPROVED" -> {
                val order = orders[result.getStringExtra("ORDER_ID")] ?: return listener.onError("Pedido não encontrado.")
                val fields = listOf("PRIMARY_CODE", "SECONDARY_CODE", "INSTALLMENTS", "MERCHANT_ID")
                    .associateWith { result.extras?.get(it)?.toString() }
                order.payments.add(Payment(SecureRandom.uuid(), result.getStringExtra("CIELO_CODE") ?: "",
                    result.getStringExtra("AUTH_CODE") ?: "", result.getLongExtra("AMOUNT", 0), fields))
                order.status = if (order.pendingAmount <= 0) Status.PAID else Status.ENTERED
                order.updatedAt = Date()
                listener.onPayment(order)
            }
            else -> listener.onError(result.getStringExtra("MESSAGE") ?: "Pagamento não realizado.")
        }
    }

    private fun sendCheckout(orderId: String, value: Long, primaryCode: String?, secondaryCode: String?, installments: Int,
                             email: String?, merchantCode: String?, options: HashMap<String, Any>, paymentListener: PaymentListener) {
        val requestIntent = Intent("cielo.launcher.CHECKOUT")
        requestIntent.putExtra("ORDER_ID", orderId)
        requestIntent.putExtra("AMOUNT", value)
        requestIntent.putExtra("PRIMARY_CODE", primaryCode)
        requestIntent.putExtra("SECONDARY_CODE", secondaryCode)
        requestIntent.putExtra("INSTALLMENTS", installments)
        requestIntent.putExtra("EMAIL", email)
        requestIntent.putExtra("MERCHANT_ID", merchantCode)
        if (options.containsKey("TOKENIZE")) requestIntent.putExtra("TOKENIZE", options["TOKENIZE"] as Boolean)
        setPaymentListener(paymentListener)
        requestIntent.putExtra("CALLER_ID", context.packageName)
        requestIntent.`package` = "cielo.launcher"
        context.startActivity(requestIntent)
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Operação não suportada pela versão do launcher instalada.")

    /**
     * In the SDK, bind connects to the terminal's order service and reports onServiceBound only
     * once that connection is made. Here nothing is bound: the listener hears onServiceBound at
     * once, and the context argument is not used.
     */
    override fun bind(context: Context, bindListener: ServiceBindListener?) {
        this.bindListener = bindListener
        bindListener?.onServiceBound()
    }

    override fun unbind() {
        if (listening) context.applicationContext.unregisterReceiver(resultReceiver)
        listening = false
        bindListener?.onServiceUnbound()
    }

    override fun createDraftOrder(reference: String) = Order(SecureRandom.uuid(), reference)

    override fun placeOrder(order: Order): Boolean {
        order.status = Status.ENTERED
        order.number = order.number ?: (orders.size + 1).toString()
        orders[order.id] = order
        return true
    }

    override fun updateOrder(order: Order): Boolean {
        if (!orders.containsKey(order.id)) return false
        order.updatedAt = Date()
        orders[order.id] = order
        return true
    }

    override fun retrieveOrders(pageSize: Int, page: Int) = ResultOrders(orders.values.drop(page * pageSize).take(pageSize), orders.size)

    /** The orders are this process's own: there is no server to refresh them from. */
    override fun refreshOrdersFromServer() {}

    override fun retrieveOrderById(orderId: String) = orders[orderId]?.toParcelable(credentials)

    override fun findOrder(amount: Long, authCode: String, cieloCode: String) = orders.values.firstOrNull { order ->
        order.payments.any { it.amount == amount && it.authCode == authCode && it.cieloCode == cieloCode }
    }?.toParcelable(credentials)

    override fun retrievePaymentType(context: Context) = getPaymentTypes(context)

    override fun checkoutOrder(checkoutRequest: CheckoutRequest, paymentListener: PaymentListener) = with(checkoutRequest) {
        sendCheckout(orderId, value, primaryCode.ifEmpty { null }, secondaryCode.ifEmpty { null }, installments, email,
            merchantCode ?: settings?.merchantCode, hashMapOf(), paymentListener)
    }

    override fun checkoutOrder(orderId: String, paymentListener: PaymentListener) {
        val order = orders[orderId] ?: return paymentListener.onError("Pedido não encontrado.")
        checkoutOrder(orderId, order.pendingAmount, paymentListener)
    }

    override fun checkoutOrder(orderId: String, value: Long, paymentListener: PaymentListener) =
        checkoutOrder(orderId, value, hashMapOf(), paymentListener)

    override fun checkoutOrder(orderId: String, value: Long, options: HashMap<String, Any>, paymentListener: PaymentListener) =
        sendCheckout(orderId, value, null, null, 0, null, settings?.merchantCode, options, paymentListener)

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, paymentListener: PaymentListener) =
        checkoutOrder(orderId, value, primaryCode, secondaryCode, 0, hashMapOf(), paymentListener)

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, options: HashMap<String, Any>, paymentListener: PaymentListener) =
        checkoutOrder(orderId, value, primaryCode, secondaryCode, 0, options, paymentListener)

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, paymentListener: PaymentListener) =
        checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, hashMapOf(), paymentListener)

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) =
        sendCheckout(orderId, value, primaryCode, secondaryCode, installments, null, settings?.merchantCode, options, paymentListener)

    override fun cancelOrder(context: Context, orderId: String, payment: Payment, cancellationListener: CancellationListener) =
        cancelOrder(context, orderId, payment, payment.amount, cancellationListener)

    override fun cancelOrder(context: Context, orderId: String, payment: Payment, value: Long, cancellationListener: CancellationListener) =
        cancelOrder(context, orderId, payment, value, settings?.merchantCode, cancellationListener)

    override fun cancelOrder(cancellationRequest: CancellationRequest, cancellationListener: CancellationListener) = with(cancellationRequest) {
        cancelOrder(context, orderId, payment, value, merchantCode, cancellationListener)
    }

    /** Takes value off the payment (dropping it when nothing is left); an order left without payments is canceled. */
    override fun cancelOrder(context: Context, orderId: String, payment: Payment, value: Long, merchantCode: String?, cancellationListener: CancellationListener) {
        // In the SDK a cancellation is handed to the terminal's payment app, which takes the card
        // and the approval. Here it is settled at once in memory, with no launcher step.
        val order = orders[orderId] ?: return cancellationListener.onError("Pedido não encontrado.")
        val index = order.payments.indexOfFirst { it.id == payment.id }
        if (index < 0 || value <= 0 || value > order.payments[index].amount) {
            return cancellationListener.onError("Pagamento não encontrado ou valor inválido.")
        }
        val rest = order.payments[index].amount - value
        if (rest == 0L) order.payments.removeAt(index) else order.payments[index] = order.payments[index].copy(amount = rest)
        order.status = if (order.payments.isEmpty()) Status.CANCELED else Status.ENTERED
        order.updatedAt = Date()
        cancellationListener.onSuccess(order)
    }

    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, ec: String, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String): Unit = unsupported()
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener): Unit = unsupported()
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String): Unit = unsupported()
}
