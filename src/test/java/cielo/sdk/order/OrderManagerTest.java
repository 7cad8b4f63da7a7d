/*
 * Robolectric tests that install a fake launcher with a given version code, products and merchant
 * code, then build an OrderManager on an Activity. They check which implementation it picks, which
 * extras its checkout intent carries and what its PaymentListener hears. Each test installs a
 * launcher before constructing OrderManager. codeTheProviderLacksFails also reinstalls one after
 * construction and expects the new, empty product list to apply.
 */
package cielo.sdk.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import cielo.launcher.LioLauncher;
import cielo.orders.domain.Credentials;
import cielo.orders.domain.Item;
import cielo.orders.domain.LauncherVersionCode;
import cielo.orders.domain.Order;
import cielo.orders.domain.Status;
import cielo.sdk.order.payment.PaymentCode;
import cielo.sdk.order.payment.PaymentListener;
import cielo.sdk.order.v5.OrderManagerImplv5;
import cielo.sdk.order.v5.OrderManagerImplv6;
import cielo.sdk.order.v7.OrderManagerImplV7;
import quameza.pdvs_.R;

@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The launcher's CHECKOUT is started from the app's screen, as an app calls OrderManager.
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Credentials credentials = new Credentials("client", "token");
    /**
     * Records each listener callback as text in call order, so one assertEquals on toString checks
     * both which callbacks ran and their sequence; JUnit makes a new test instance per test
     * method, so it starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();
    private final PaymentListener listener = new PaymentListener() {
        @Override public void onStart() { heard.add("start"); }
        @Override public void onPayment(Order order) { heard.add("payment " + order.getPaidAmount()); }
        @Override public void onCancel() { heard.add("cancel"); }
        @Override public void onError(String message) { heard.add("error " + message); }
    };

    /**
     * The three products map payment codes to primary and secondary codes, e.g.
     * CREDITO_PARCELADO_LOJA is expected to resolve to primary "2" and secondary "8"; the merchant
     * code is the one later sent as MERCHANT_ID and the only one checkout accepts.
     */
    private LioLauncher launcher(int versionCode) {
        return LioLauncher.install(app, versionCode)
                .addProduct("4", "DEBITO", "1", "A VISTA")
                .addProduct("2", "CREDITO", "7", "A VISTA")
                .addProduct("2", "CREDITO", "8", "PARCELADO LOJA")
                .addMerchantCode("1020304050");
    }

    /**
     * Installs a launcher at the given version, then reads OrderManager's private orderManagerImpl
     * by reflection, returning null when the constructor chose no implementation.
     */
    private Class<?> implementationAt(int versionCode) throws Exception {
        launcher(versionCode);
        Field impl = OrderManager.class.getDeclaredField("orderManagerImpl");
        impl.setAccessible(true);
        Object manager = impl.get(new OrderManager(credentials, activity));
        return manager == null ? null : manager.getClass();
    }

    @Test
    public void implementationFollowsLauncherVersion() throws Exception {
        // Boundaries: paymentCodes uses V7, one below it uses v6, checkoutWithEmail uses v5, and
        // one under sdkRelease gets no implementation.
        assertEquals(OrderManagerImplV7.class, implementationAt(LauncherVersionCode.paymentCodes));
        assertEquals(OrderManagerImplv6.class, implementationAt(LauncherVersionCode.paymentCodes - 1));
        assertEquals(OrderManagerImplv5.class, implementationAt(LauncherVersionCode.checkoutWithEmail));
        assertNull(implementationAt(LauncherVersionCode.sdkRelease - 1));
    }

    @Test
    public void checkoutWithPaymentCodeSendsTheProviderCodes() {
        LioLauncher launcher = launcher(LauncherVersionCode.paymentCodes);
        OrderManager orderManager = new OrderManager(credentials, activity);
        Order order = orderManager.createDraftOrder("Venda");
        // Two items at 750 make 1500, the amount then checked out.
        order.getItems().add(new Item("1", "CERVEJA", "Cerveja", 750L, 2));
        orderManager.placeOrder(order);

        orderManager.checkoutOrder(order.getId(), 1500L, PaymentCode.CREDITO_PARCELADO_LOJA, listener);
        // handleCheckout answers the intent OrderManager started and returns it, so the extras and
        // listener calls are checked after it.
        Intent checkout = launcher.handleCheckout();

        assertEquals("2", checkout.getStringExtra("PRIMARY_CODE"));
        assertEquals("8", checkout.getStringExtra("SECONDARY_CODE"));
        assertEquals(1500L, checkout.getLongExtra("AMOUNT", 0));
        assertEquals("1020304050", checkout.getStringExtra("MERCHANT_ID"));
        assertEquals("[start, payment 1500]", heard.toString());
        assertEquals(Status.PAID, order.getStatus());

        // decline makes the launcher answer the next checkout with this message, which the
        // listener gets through onError after onStart.
        launcher.decline("Cartão recusado.");
        orderManager.checkoutOrder(order.getId(), 500L, PaymentCode.DEBITO_AVISTA, listener);
        assertEquals("4", launcher.handleCheckout().getStringExtra("PRIMARY_CODE"));
        assertEquals("[start, payment 1500, start, error Cartão recusado.]", heard.toString());
    }

    @Test
    public void codeTheProviderLacksFails() {
        launcher(LauncherVersionCode.paymentCodes);
        OrderManager orderManager = new OrderManager(credentials, activity);
        NoSuchElementException e = assertThrows(NoSuchElementException.class,
                () -> orderManager.checkoutOrder("pedido", 1000L, PaymentCode.VOUCHER_REFEICAO, listener));
        assertEquals(app.getString(R.string.payment_method_exception), e.getMessage());

        // The OrderManager was built against the first launcher, so DEBITO_AVISTA now failing
        // means the test expects products to be looked up when checkout runs.
        LioLauncher.install(app, LauncherVersionCode.paymentCodes); // its provider lists no products
        e = assertThrows(NoSuchElementException.class,
                () -> orderManager.checkoutOrder("pedido", 1000L, PaymentCode.DEBITO_AVISTA, listener));
        assertEquals(app.getString(R.string.payment_method_exception), e.getMessage());
    }

    @Test
    public void merchantCodeTheProviderLacksIsRefused() {
        launcher(LauncherVersionCode.paymentCodes);
        OrderManager orderManager = new OrderManager(credentials, activity);
        // The overload taking a merchant code refuses one the launcher does not list.
        InvalidParameterException e = assertThrows(InvalidParameterException.class,
                () -> orderManager.checkoutOrder("pedido", 1000L, PaymentCode.DEBITO_AVISTA, listener, "9999999999"));
        assertEquals(app.getString(R.string.invalid_ec_exception), e.getMessage());
    }
}
