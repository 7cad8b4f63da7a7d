// Stand-in for the Cielo LIO launcher (the device host, package cielo.launcher) under Robolectric: its version,
// its CHECKOUT screen and its com.m4u.cielomobile.financeiro.provider (products and multipoint).
package cielo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cielo.orders.domain.product.ProductsColumnsNames;
import cielo.sdk.order.v1.OrderManagerImplv1;

/**
 * A test installs it with a launcher versionCode, lists the products (payment types) and the ECs it serves,
 * lets the app check out, then calls handleCheckout(): it takes the CHECKOUT the app started and answers it
 * with CHECKOUT_RESULT broadcasts (STARTED, then APPROVED or DECLINED). It approves unless told to decline,
 * or unless the CHECKOUT names a product, EC or amount it does not take.
 */
public class LioLauncher {
    public static final String PACKAGE = "cielo.launcher";
    public static final String AUTHORITY = "com.m4u.cielomobile.financeiro.provider";

    private final Application app;
    private final List<String[]> products = new ArrayList<>(); // primary code, primary name, secondary code, secondary name
    private final List<String> merchantCodes = new ArrayList<>();
    private final Random random = new Random();
    private String declineMessage;
    private int nsu;

    private LioLauncher(Application app) {
        this.app = app;
    }

    public static LioLauncher install(Application app, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        LioLauncher launcher = new LioLauncher(app);
        Robolectric.buildContentProvider(Provider.class).create(AUTHORITY).get().launcher = launcher;
        return launcher;
    }

    public LioLauncher addProduct(String primaryCode, String primaryName, String secondaryCode, String secondaryName) {
        products.add(new String[] {primaryCode, primaryName, secondaryCode, secondaryName});
        return this;
    }

    /** An EC of the terminal (the first is its own), enabled for every product listed. */
    public LioLauncher addMerchantCode(String merchantCode) {
        merchantCodes.add(merchantCode);
        return this;
    }

    /** The next checkout is declined with this message. */
    public void decline(String message) {
        declineMessage = message;
    }

    /** Answers the CHECKOUT the app started and returns it; the app's listener has heard the result on return. */
    public Intent handleCheckout() {
        Intent checkout = shadowOf(app).getNextStartedActivity();
        if (checkout == null || !"cielo.launcher.CHECKOUT".equals(checkout.getAction()) || !PACKAGE.equals(checkout.getPackage())) {
            throw new IllegalStateException("No CHECKOUT was sent to the launcher: " + checkout);
        }
        answer(checkout, "STARTED", null);
        String refusal = declineMessage != null ? declineMessage : refusal(checkout);
        declineMessage = null;
        answer(checkout, refusal == null ? "APPROVED" : "DECLINED", refusal);
        shadowOf(Looper.getMainLooper()).idle();
        return checkout;
    }

    private String refusal(Intent checkout) {
        String primary = checkout.getStringExtra("PRIMARY_CODE"), secondary = checkout.getStringExtra("SECONDARY_CODE");
        String merchant = checkout.getStringExtra("MERCHANT_ID");
        if (checkout.getLongExtra("AMOUNT", 0) <= 0) return "Valor inválido.";
        if (primary != null && product(primary, secondary) == null) return "Produto não habilitado.";
        if (merchant != null && !merchant.isEmpty() && !merchantCodes.contains(merchant)) return "EC não habilitado.";
        return null;
    }

    private void answer(Intent checkout, String status, String message) {
        Intent result = new Intent(OrderManagerImplv1.CHECKOUT_RESULT).setPackage(checkout.getStringExtra("CALLER_ID"))
                .putExtras(checkout).putExtra("STATUS", status).putExtra("MESSAGE", message);
        if ("APPROVED".equals(status)) {
            result.putExtra("AUTH_CODE", String.format("%06d", random.nextInt(1000000)));
            result.putExtra("CIELO_CODE", String.valueOf(++nsu));
        }
        app.sendBroadcast(result);
    }

    private String[] product(String primaryCode, String secondaryCode) {
        for (String[] product : products) {
            if (product[0].equals(primaryCode) && product[2].equals(secondaryCode)) return product;
        }
        return null;
    }

    /** One row per secondary product, grouped by primary product (ids in the order the primaries were listed). */
    private Cursor products() {
        MatrixCursor cursor = new MatrixCursor(new String[] {ProductsColumnsNames.PRIMARY_PRODUCT_ID,
                ProductsColumnsNames.PRIMARY_PRODUCT_CODE, ProductsColumnsNames.PRIMARY_PRODUCT_NAME,
                ProductsColumnsNames.SECONDARY_PRODUCT_CODE, ProductsColumnsNames.SECONDARY_PRODUCT_NAME});
        List<String> primaries = new ArrayList<>();
        for (String[] product : products) {
            if (!primaries.contains(product[0])) primaries.add(product[0]);
        }
        for (String primary : primaries) {
            for (String[] product : products) {
                if (product[0].equals(primary)) {
                    cursor.addRow(new Object[] {primaries.indexOf(primary) + 1L, product[0], product[1], product[2], product[3]});
                }
            }
        }
        return cursor;
    }

    /** The ECs (column 2) enabled for the product named by selectionArgs (primary, secondary code), or for any product. */
    private Cursor multipoint(String[] selectionArgs) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"PRIMARY_PRODUCT_CODE", "SECONDARY_PRODUCT_CODE", "MERCHANT_CODE"});
        for (String merchantCode : merchantCodes) {
            for (String[] product : products) {
                if (selectionArgs == null || (product[0].equals(selectionArgs[0]) && product[2].equals(selectionArgs[1]))) {
                    cursor.addRow(new Object[] {product[0], product[2], merchantCode});
                }
            }
        }
        return cursor;
    }

    public static class Provider extends ContentProvider {
        LioLauncher launcher;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            switch (uri.getLastPathSegment()) {
                case "products": return launcher.products();
                case "multipoint": return launcher.multipoint(selectionArgs);
                default: return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
