package cielo.sdk.order

import android.content.Context
import android.os.RemoteException

import cielo.orders.aidl.ParcelableOrder
import cielo.orders.domain.CancellationRequest
import cielo.orders.domain.CheckoutRequest
import cielo.orders.domain.Order
import cielo.orders.domain.ResultOrders
import cielo.orders.domain.product.PrimaryProduct
import cielo.sdk.order.cancellation.CancellationListener
import cielo.sdk.order.payment.Payment
import cielo.sdk.order.payment.PaymentCode
import cielo.sdk.order.payment.PaymentListener

import java.util.HashMap

interface BaseOrderManager {

    /**
     * Binds the service for communication between the calling application and the Cielo app.
     * 
     * @param context Application context
     * @param bindListener Callback for connection/disconnection of service
     */
    fun bind(context: Context, bindListener: ServiceBindListener? = null)
    
    /**
     * Unbinds from the Cielo app service.
     */
    fun unbind()
    
    /**
     * Creates an empty draft order to add items.
     * 
     * @param reference Optional name for the order
     * @return Order The draft order created
     */
    fun createDraftOrder(reference: String = "Pedido Externo") : Order?
    
    /**
     * Places an order in the Cielo app.
     * 
     * @param order The order to place
     * @return Boolean True if order was placed successfully
     */
    fun placeOrder(order: Order): Boolean?
    
    /**
     * Updates an existing order in the Cielo app.
     * 
     * @param order The order to update
     * @return Boolean True if order was updated successfully
     */
    fun updateOrder(order: Order): Boolean?

    /**
     * Retrieves orders from the app.
     * 
     * @param pageSize The number of orders per page
     * @param page The page number to retrieve
     * @return ResultOrders The paginated orders
     */
    @Throws(RemoteException::class)
    fun retrieveOrders(pageSize: Int, page: Int): ResultOrders?
    
    /**
     * Refreshes orders from the server.
     */
    @Throws(RemoteException::class)
    fun refreshOrdersFromServer()
    
    /**
     * Retrieves a specific order by its ID.
     * 
     * @param orderId The ID of the order to retrieve
     * @return ParcelableOrder The order
     */
    @Throws(RemoteException::class)
    fun retrieveOrderById(orderId: String): ParcelableOrder?

    /**
     * Processes the payment of an order.
     * 
     * @param checkoutRequest The payment request
     * @param paymentListener Callback for payment updates
     */
    fun checkoutOrder(checkoutRequest: CheckoutRequest, paymentListener: PaymentListener)

    /**
     * Cancels a payment of an order.
     * 
     * @param context Application context
     * @param orderId The ID of the order
     * @param payment The payment to cancel
     * @param cancellationListener Callback for cancellation updates
     */
    fun cancelOrder(context: Context, orderId: String, payment: Payment, cancellationListener: CancellationListener)

    /**
     * Cancels a payment of an order for the given value.
     * 
     * @param context Application context
     * @param orderId The ID of the order
     * @param payment The payment to cancel
     * @param value The value to cancel
     * @param cancellationListener Callback for cancellation updates
     */
    fun cancelOrder(context: Context, orderId: String, payment: Payment, value: Long, cancellationListener: CancellationListener)

    /**
     * Cancels a payment of an order for the given value and merchant code.
     * 
     * @param context Application context
     * @param orderId The ID of the order
     * @param payment The payment to cancel
     * @param value The value to cancel
     * @param merchantCode The merchant code
     * @param cancellationListener Callback for cancellation updates
     */
    fun cancelOrder(context: Context, orderId: String, payment: Payment, value: Long, merchantCode: String?, cancellationListener: CancellationListener)

    /**
     * Cancels an order using a cancellation request.
     * 
     * @param cancellationRequest Object containing cancellation details
     * @param cancellationListener Callback for cancellation updates
     */
    fun cancelOrder(cancellationRequest: CancellationRequest, cancellationListener: CancellationListener)

    /**
     * Finds an order by amount, authorization code and Cielo code.
     * 
     * @param amount The order amount
     * @param authCode The order authorization code
     * @param cieloCode The order Cielo code
     * @return ParcelableOrder The found order
     */
    @Throws(RemoteException::class)
    fun findOrder(amount: Long, authCode: String, cieloCode: String): ParcelableOrder?

    /**
     * Retrieves available payment types.
     * 
     * @param context Application context
     * @return List<PrimaryProduct> List of primary payment products
     */
    fun retrievePaymentType(context: Context): List<PrimaryProduct>

    /**
     * Processes the payment of an order.
     * 
     * @param orderId The ID of the order
     * @param paymentListener Callback for payment updates
     */
    fun checkoutOrder(orderId: String, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given [PaymentCode].
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentCode     the code of payment option
     * @param paymentListener the paymentListener for processing
     */
    fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given [PaymentCode].
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentCode     the code of payment option
     * @param options         additional payment options
     * @param paymentListener the paymentListener for processing
     */
    fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given [PaymentCode].
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentCode     the code of payment option
     * @param paymentListener the paymentListener for processing
     * @param ec              the merchant code
     */
    fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener, ec: String)

    /**
     * Processes the payment of an order with the given [PaymentCode].
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentCode     the code of payment option
     * @param options         additional payment options
     * @param paymentListener the paymentListener for processing
     * @param ec              the merchant code
     */
    fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String)

    /**
     * Processes the payment of an order with the given [PaymentCode].
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentCode     the code of payment option
     * @param installments    the number of installments
     * @param email           the email of customer
     * @param ec              the merchant code
     * @param paymentListener the paymentListener for processing
     */
    fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given [PaymentCode].
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentCode     the code of payment option
     * @param installments    the number of installments
     * @param email           the email of customer
     * @param ec              the merchant code
     * @param options         additional payment options
     * @param paymentListener the paymentListener for processing
     */
    fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given value.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given value and options.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param installments    the number of installments
     * @param email           the email of customer
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param installments    the number of installments
     * @param email           the email of customer
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param installments    the number of installments
     * @param email           the email of customer
     * @param ec              the merchant code
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, ec: String, paymentListener: PaymentListener)

    /**
     * Processes the payment of an order with the given primary and secondary product codes.
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param primaryCode     the code of primary product
     * @param secondaryCode   the code of secondary product
     * @param installments    the number of installments
     * @param email           the email of customer
     * @param ec              the merchant code
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as store installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as store installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     * @param ec              the merchant code
     */
    fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as store installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as store installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     * @param ec              the merchant code
     */
    fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as bank installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as bank installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     * @param ec              the merchant code
     */
    fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as bank installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as bank installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     * @param ec              the merchant code
     */
    fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as administrator installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as administrator installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param paymentListener the interface with possible implementations
     * @param ec              the merchant code
     */
    fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as administrator installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     */
    fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener)

    /**
     * Same of @checkoutOrder
     * <p>
     * Processes the payment of an order as administrator installments.
     * </p>
     *
     * @param orderId         the order id
     * @param value           the order Amount
     * @param installments    the number of installments
     * @param options         additional payment options
     * @param paymentListener the interface with possible implementations
     * @param ec              the merchant code
     */
    fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String)
}
