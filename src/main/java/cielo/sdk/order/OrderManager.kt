package cielo.sdk.order

import android.content.Context
import android.os.RemoteException

import cielo.orders.domain.CancellationRequest
import cielo.orders.domain.CheckoutRequest
import cielo.orders.domain.Credentials
import cielo.orders.domain.LauncherVersionCode
import cielo.orders.domain.Order
import cielo.sdk.order.cancellation.CancellationListener
import cielo.sdk.order.payment.Payment
import cielo.sdk.order.payment.PaymentCode
import cielo.sdk.order.payment.PaymentListener
import cielo.sdk.order.v1.OrderManagerImplv1
import cielo.sdk.order.v2.OrderManagerImplv2
import cielo.sdk.order.v3.OrderManagerImplv3
import cielo.sdk.order.v4.OrderManagerImplv4
import cielo.sdk.order.v5.OrderManagerImplv5
import cielo.sdk.order.v5.OrderManagerImplv6
import cielo.sdk.order.v7.OrderManagerImplV7

import java.util.HashMap

import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * Classe utilizada para se conectar ao serviço Cielo manager.
 */
class OrderManager(val credentials: Credentials, var context: Context) : BaseOrderManager {
    /**
     * Null when the launcher is older than LauncherVersionCode.sdkRelease. Every method below
     * calls it through ?., so in that state calls do nothing. Unit methods return silently, value
     * methods return null, and retrievePaymentType returns an empty list. Nothing signals to the
     * caller that the launcher is unsupported.
     */
    private var orderManagerImpl: BaseOrderManager? = null

    /**
     * versionCode lives in the companion, so one value is shared by all instances. Each
     * construction overwrites it with the launcher version read at that moment, and it reads 0
     * until the first OrderManager is built.
     */
    companion object {
        /**
         * Exposes versionCode to Java as static getVersionCode/setVersionCode on OrderManager.
         * Setting it does not change an implementation that was already selected.
         */
        @JvmStatic
        var versionCode = 0
    }

    /**
     * Picks the implementation once, when the object is built, from the versionCode of the
     * installed "cielo.launcher" package. getPackageInfo throws
     * PackageManager.NameNotFoundException when that package is absent, so construction fails in
     * that case. A launcher updated afterwards is not seen until a new OrderManager is created.
     */
    init{
        // A implementacao e escolhida pela versao do launcher instalado
        versionCode = context.packageManager.getPackageInfo("cielo.launcher", 0).versionCode
        // Branches are tested top to bottom and the first match wins. Each threshold must be
        // larger than every threshold below it, or the lower branches become unreachable. A new
        // launcher level has to go above the highest threshold it exceeds, or an older
        // implementation will capture it. For a versionCode below sdkRelease no branch matches and
        // orderManagerImpl stays null.
        if(versionCode >= LauncherVersionCode.paymentCodes) {
            // Reached when versionCode is at least paymentCodes, the first threshold tested.
            orderManagerImpl = OrderManagerImplV7(credentials, context)
        } else if(versionCode >= LauncherVersionCode.multiMerchantCode){
            // Reached only when versionCode is below paymentCodes and at least multiMerchantCode.
            orderManagerImpl = OrderManagerImplv6(credentials, context)
        }else if(versionCode >= LauncherVersionCode.checkoutWithEmail){
            // Reached only when versionCode is below multiMerchantCode and at least
            // checkoutWithEmail.
            orderManagerImpl = OrderManagerImplv5(credentials, context)
        }else if(versionCode >= LauncherVersionCode.cieloIntegration){
            // Reached only when versionCode is below checkoutWithEmail and at least
            // cieloIntegration.
            orderManagerImpl = OrderManagerImplv4(credentials, context)
        }else if(versionCode >= LauncherVersionCode.getOrdersRelease){
            // Reached only when versionCode is below cieloIntegration and at least
            // getOrdersRelease.
            orderManagerImpl = OrderManagerImplv3(credentials, context)
        }else if(versionCode >= LauncherVersionCode.newPaymentTypesRelease){
            // Reached only when versionCode is below getOrdersRelease and at least
            // newPaymentTypesRelease.
            orderManagerImpl = OrderManagerImplv2(credentials, context)
        }else if(versionCode >= LauncherVersionCode.sdkRelease){
            // Lowest supported level: at least sdkRelease and below newPaymentTypesRelease.
            // Anything lower leaves orderManagerImpl null.
            orderManagerImpl = OrderManagerImplv1(credentials, context)
        }
    }

    /**
     * Returns null instead of a draft when no implementation was selected, so callers must handle
     * null.
     */
    override fun createDraftOrder(reference: String) = orderManagerImpl?.createDraftOrder(reference)

    /**
     * Realiza a Bind do Cielo Order Manager.
     * @param context - Contexto da aplicacao
     * @param bindListener - Listener Utilizado para receber as notificacoes do DataBind
     */
    override fun bind(context: Context, bindListener: ServiceBindListener?) { orderManagerImpl?.bind(context, bindListener) }

    /**
     * Realiza o unbind do Cielo Order Manager.
     */
    override fun unbind() { orderManagerImpl?.unbind() }

    /**
     * Atualiza o pedido do Cielo Order Manager.
     * @param order - pedido
     */
    override fun updateOrder(order: Order) = orderManagerImpl?.updateOrder(order)

    /**
     * Insere um pedido no Cielo Order Manager.
     * @param order - pedido
     */
    override fun placeOrder(order: Order) = orderManagerImpl?.placeOrder(order)

    /**
     * Realiza o checkout.
     * @param checkoutRequest - Request do checkout
     */
    override fun checkoutOrder(checkoutRequest: CheckoutRequest, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(checkoutRequest, paymentListener) }

    /**
     * Realiza a venda do pedido pelo uuid
     * @param orderId uuid do Pedido
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, paymentListener) }

    /**
     * Realiza a venda do pedido pelo valor
     * @param orderId uuid do Pedido
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, paymentListener) }

    /**
     * Realiza a venda do pedido com os codigos de produto
     * @param orderId uuid do Pedido
     * @param primaryCode codigo do produto primario
     * @param secondaryCode codigo do produto secundario
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    @Throws(UnsupportedOperationException::class)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, paymentListener) }

    /**
     * Realiza a venda do pedido com os codigos de produto e parcelas
     * @param orderId uuid do Pedido
     * @param primaryCode codigo do produto primario
     * @param secondaryCode codigo do produto secundario
     * @param installments Numero de parcelas
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    @Throws(UnsupportedOperationException::class)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, paymentListener) }

    /**
     * Realiza o checkout do pedido com customer email
     * @param orderId uuid do Pedido
     * @param email email do cliente
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    @Throws(UnsupportedOperationException::class)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, email, paymentListener) }

    /**
     * Realiza o checkout do pedido com customer email e EC
     * @param orderId uuid do Pedido
     * @param email email do cliente
     * @param ec EC
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, ec: String, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, email, ec, paymentListener) }

    /**
     * Realiza o checkout do pedido com customer email e EC
     * @param orderId uuid do Pedido
     * @param paymentCode codigo do tipo de pagamento
     * @param installments Numero de parcelas
     * @param email email do cliente
     * @param ec EC
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, paymentCode, installments, email, ec, paymentListener) }

    /**
     * Realiza a venda do pedido com o codigo de pagamento
     * @param orderId uuid do Pedido
     * @param paymentCode Codigo do tipo de pagamento
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, paymentCode, paymentListener) }

    /**
     * Realiza a venda do pedido com o codigo de pagamento e EC.
     * @param orderId uuid do Pedido
     * @param paymentCode, Codigo do tipo de pagamento
     * @param ec EC
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrder(orderId, value, paymentCode, paymentListener, ec) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo loja, passando a quantidade de parcelas e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param paymentListener Listener para ouvir os eventos de pagamento
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrderStore(orderId, value, installments, paymentListener) }


    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo administradora, passando a quantidade de parcelas e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param paymentListener Listener para ouvir os eventos de pagamento
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrderAdm(orderId, value, installments, paymentListener) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo bandeira, passando a quantidade de parcelas e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param paymentListener Listener para ouvir os eventos de pagamento
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrderBnk(orderId, value, installments, paymentListener) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo loja, passando a quantidade de parcelas, ec e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param paymentListener Listener para ouvir os eventos de pagamento
     * @param ec EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrderStore(orderId, value, installments, paymentListener, ec) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo administradora, passando a quantidade de parcelas, ec e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param paymentListener Listener para ouvir os eventos de pagamento
     * @param ec EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrderAdm(orderId, value, installments, paymentListener, ec) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo bandeira, passando a quantidade de parcelas, ec e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param paymentListener Listener para ouvir os eventos de pagamento
     * @param ec EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrderBnk(orderId, value, installments, paymentListener, ec) }

    /**
     * Obtem todos os tipos de pagamentos aceitos.
     *
     * @return Lista com os tipos de pagamento
     */
    @Throws(UnsupportedOperationException::class)
    override fun retrievePaymentType(context: Context) = orderManagerImpl?.retrievePaymentType(context) ?: listOf()

    /**
     * Recupera todos os pedidos do SDK
     */
    @Throws(UnsupportedOperationException::class, RemoteException::class)
    override fun retrieveOrders(pageSize: Int, page: Int) = orderManagerImpl?.retrieveOrders(pageSize, page)

    /**
     * Request-based cancellation. The Context/orderId/Payment overloads below forward their own
     * arguments instead of a CancellationRequest.
     */
    override fun cancelOrder(cancellationRequest: CancellationRequest, cancellationListener: CancellationListener) { orderManagerImpl?.cancelOrder(cancellationRequest, cancellationListener) }

    @Throws(UnsupportedOperationException::class)
    override fun cancelOrder(context: Context, orderId: String, payment: Payment, cancellationListener: CancellationListener) { orderManagerImpl?.cancelOrder(context, orderId, payment, cancellationListener) }

    /**
     * Same pass-through as the overload above, with an explicit value. The value is forwarded
     * without any range check here.
     */
    @Throws(UnsupportedOperationException::class)
    override fun cancelOrder(context: Context, orderId: String, payment: Payment, value: Long, cancellationListener: CancellationListener) { orderManagerImpl?.cancelOrder(context, orderId, payment, value, cancellationListener) }

    override fun cancelOrder(context: Context, orderId: String, payment: Payment, value: Long, merchantCode: String?, cancellationListener: CancellationListener) { orderManagerImpl?.cancelOrder(context, orderId, payment, value, merchantCode, cancellationListener) }

    /**
     * Realiza a venda do pedido pelo valor
     * @param orderId uuid do Pedido
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, options, paymentListener) }

    /**
     * Realiza a venda do pedido com os codigos de produto
     * @param orderId uuid do Pedido
     * @param primaryCode codigo do produto primario
     * @param secondaryCode codigo do produto secundario
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, options, paymentListener) }

    /**
     * Realiza a venda do pedido com os codigos de produto e parcelas
     * @param orderId uuid do Pedido
     * @param primaryCode codigo do produto primario
     * @param secondaryCode codigo do produto secundario
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, options, paymentListener) }


    /**
     * Realiza o checkout do pedido com customer email
     * @param orderId uuid do Pedido
     * @param email email do cliente
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, email, options, paymentListener) }

    /**
     * Realiza o checkout do pedido com customer email e EC
     * @param orderId uuid do Pedido
     * @param email email do cliente
     * @param ec EC
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, primaryCode: String, secondaryCode: String, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, primaryCode, secondaryCode, installments, email, ec, options, paymentListener) }

    /**
     * Realiza o checkout do pedido com customer email e EC
     * @param orderId uuid do Pedido
     * @param paymentCode codigo do tipo de pagamento
     * @param installments Numero de parcelas
     * @param email email do cliente
     * @param ec codigo do EC
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, installments: Int, email: String, ec: String, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, paymentCode, installments, email, ec, options, paymentListener) }

    /**
     * Realiza a venda do pedido com o codigo de pagamento
     * @param orderId uuid do Pedido
     * @param paymentCode Codigo do tipo de pagamento
     * @param options Options
     * @param paymentListener listener da venda
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrder(orderId, value, paymentCode, options, paymentListener) }

    /**
     * Realiza a venda do pedido com o codigo de pagamento e EC.
     * @param orderId uuid do Pedido
     * @param paymentCode, Codigo do tipo de pagamento
     * @param options Options
     * @param paymentListener listener da venda
     * @param ec codigo do EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrder(orderId: String, value: Long, paymentCode: PaymentCode, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrder(orderId, value, paymentCode, options, paymentListener, ec) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo loja, passando a quantidade de parcelas e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener Listener para ouvir os eventos de pagamento
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrderStore(orderId, value, installments, options, paymentListener) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo administradora, passando a quantidade de parcelas e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener Listener para ouvir os eventos de pagamento
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrderAdm(orderId, value, installments, options, paymentListener) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo bandeira, passando a quantidade de parcelas e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener Listener para ouvir os eventos de pagamento
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener) { orderManagerImpl?.checkoutOrderBnk(orderId, value, installments, options, paymentListener) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo loja, passando a quantidade de parcelas, ec e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener Listener para ouvir os eventos de pagamento
     * @param ec Codigo do EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderStore(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrderStore(orderId, value, installments, options, paymentListener, ec) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo administradora, passando a quantidade de parcelas, ec e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener Listener para ouvir os eventos de pagamento
     * @param ec Codigo do EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderAdm(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrderAdm(orderId, value, installments, options, paymentListener, ec) }

    /**
     * Realiza a venda do pedido pelo valor, realizando um pagamento do tipo bandeira, passando a quantidade de parcelas, ec e um listener para disparar eventos de pagamento
     * @param orderId Id do pedido
     * @param value Valor do pagamento
     * @param installments Numero de parcelas
     * @param options Options
     * @param paymentListener Listener para ouvir os eventos de pagamento
     * @param ec Codigo do EC
     */
    @Deprecated("Utilizar CheckoutRequest para chamadas de pagamento.", ReplaceWith("checkoutOrder(checkoutRequest, paymentListener)"), DeprecationLevel.WARNING)
    override fun checkoutOrderBnk(orderId: String, value: Long, installments: Int, options: HashMap<String, Any>, paymentListener: PaymentListener, ec: String) { orderManagerImpl?.checkoutOrderBnk(orderId, value, installments, options, paymentListener, ec) }

    /**
     * Obtem um pedido pelo seu id
     * @param orderId id do pedido
     */
    @Throws(RemoteException::class)
    override fun retrieveOrderById(orderId: String) = orderManagerImpl?.retrieveOrderById(orderId)

    /**
     * Busca pelo pedido a partir dos dados da transacao
     * @param amount Valor da compra
     * @param authCode Codigo de autorizacao da compra
     * @param cieloCode Codigo da Cielo
     */
    @Throws(RemoteException::class)
    override fun findOrder(amount: Long, authCode: String, cieloCode: String) = orderManagerImpl?.findOrder(amount, authCode, cieloCode)

    /**
     * Forca os pedidos serem atualizados do servidor
     */
    @Throws(RemoteException::class)
    override fun refreshOrdersFromServer() { orderManagerImpl?.refreshOrdersFromServer() }
}
