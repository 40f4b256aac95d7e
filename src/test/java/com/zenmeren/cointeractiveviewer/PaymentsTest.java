/*
 * Drives the library kiosk activity through store flows with a shadowed billing helper. Each test
 * puts prices in ShadowIabHelper.TEST_PRICES, writes a library of three SKU catalogs and one
 * subscription to the shared folder, then starts the activity. Purchases go through the activity's
 * catalog-list listener. The purchase screen's intent is taken from the shadow activity and
 * answered with a result code, and the test then checks dialogs, toasts, cached purchases and
 * started activities. After each test the price map is cleared, so one test's prices do not carry
 * into the next.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.ShadowIabHelper;
import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.library.ILibraryCatalogListListener;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalogStatus;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.payment.NonConsumableProduct;
import com.zenmeren.cointeractiveviewer.payment.SubscriptionProduct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store products and purchases on the kiosk, with the billing stand-in; the tests put products
 * on sale through its test hook.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIabHelper.class, instrumentedPackages = "com.zenmeren.codroidbilling")
public class PaymentsTest {

    /**
     * askBeforeDownloadIssue makes a bought PDF offer its download. Subscription sub1 is tied to
     * catalog sub through the SKU sub.sku.
     */
    private static final String LIBRARY = "<library><libraryId>pay</libraryId><title>Pay</title><version>1</version>"
            + "<askBeforeDownloadIssue>true</askBeforeDownloadIssue>"
            + "<catalog><catalogId>mag</catalogId><title>Revista</title><catalogType>PDF</catalogType><path>mag.pdf</path><sku>mag.sku</sku></catalog>"
            + "<catalog><catalogId>web</catalogId><title>Web</title><catalogType>WEB</catalogType><url>http://localhost/web</url><sku>web.sku</sku></catalog>"
            + "<catalog><catalogId>sub</catalogId><title>Suscrita</title><catalogType>WEB</catalogType><url>http://localhost/sub</url><sku>sub.sku</sku></catalog>"
            + "<appleSubscription><subscriptionId>sub1</subscriptionId><name>Anual</name><androidSku>sub.sku</androidSku><catalogId>sub</catalogId></appleSubscription>"
            + "</library>";

    private LibraryMenuActivity kiosk;

    @After
    public void tearDown() {
        // The price map is static and shared by all tests in this class.
        ShadowIabHelper.TEST_PRICES.clear();
    }

    private void startKiosk() throws Exception {
        // Uses the same shared-folder layout as a local library, passed to the activity as an
        // intent extra.
        File xml = new File(new File(LibraryLoadInfo.buildBaseDirectoryWithUsesDownloadFolder(false), "pay"), "pay-library.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), LIBRARY.getBytes("UTF-8"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryMenuActivity.class)
                .putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, LibraryLoadInfo.localLibraryWithPath(xml, "pay"));
        kiosk = Robolectric.buildActivity(LibraryMenuActivity.class, intent).setup().get();
        settle();
    }

    private static void settle() throws InterruptedException {
        // Idles the main looper ten times with 30 ms pauses, about 300 ms in all. This lets work
        // finished on other threads post back and run before assertions.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private LibraryCatalog catalog(String id) {
        return kiosk.getCurrentLibrary().getCatalogWithId(id);
    }

    private ILibraryCatalogListListener listener() {
        return kiosk.getLibraryCatalogListListener();
    }

    private void buy(String id) throws InterruptedException {
        listener().buyLibraryCatalog(catalog(id));
        settle();
    }

    /** The store's purchase screen, started by the purchase flow, answers the kiosk. */
    private void storeAnswers(int resultCode) throws InterruptedException {
        // The next started-for-result activity must be the purchase action; its result, with an
        // empty data intent, is delivered back to the kiosk.
        ShadowActivity.IntentForResult purchaseScreen = shadowOf(kiosk).getNextStartedActivityForResult();
        assertEquals(ShadowIabHelper.ACTION_PURCHASE, purchaseScreen.intent.getAction());
        shadowOf(kiosk).receiveResult(purchaseScreen.intent, resultCode, new Intent());
        settle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void storeProductsLoadOntoCatalogsAndSubscriptions() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("mag.sku", "1,99 €");
        ShadowIabHelper.TEST_PRICES.put("sub.sku", "4,99 €");
        startKiosk();

        // mag gets a one-time product and its price. web has no price, so it has no SKU details.
        // sub is matched to the subscription's SKU.
        assertTrue(catalog("mag").getStoreProduct() instanceof NonConsumableProduct);
        assertEquals("1,99 €", catalog("mag").getPriceString());
        assertEquals(LibraryCatalogStatus.NOT_BOUGHT, catalog("mag").getStatus());
        assertNull("not on sale", catalog("web").getSkuDetails());
        assertTrue(catalog("sub").getStoreProduct() instanceof SubscriptionProduct);
        assertEquals("4,99 €", catalog("sub").getPriceString());
        assertTrue(kiosk.getCurrentLibrary().getAndroidSubscriptionWithId("sub1").hasSkuDetails());
    }

    @Test
    public void unpaidStoreShowsNotAvailableOrPaymentFailed() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("mag.sku", "1,99 €");
        startKiosk();

        // web is not on sale, so buying it shows the not-available message.
        buy("web");
        assertEquals("Producto no disponible en estos momentos.", latestMessage());

        // The store withdrew the product after its details came: the purchase flow fails.
        ShadowIabHelper.TEST_PRICES.clear();
        buy("mag");
        assertEquals("No se pudo realizar el pago de Revista.", latestMessage());
        // A failed flow starts no purchase screen and stores no purchase.
        assertNull(shadowOf(kiosk).getNextStartedActivityForResult());
        assertNull(catalog("mag").getPurchase());
    }

    @Test
    public void paidPurchaseIsStoredThenDownloadedOrOpened() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("mag.sku", "1,99 €");
        ShadowIabHelper.TEST_PRICES.put("web.sku", "0,99 €");
        startKiosk();

        buy("mag");
        // A cancelled purchase stores nothing and leaves no dialog open.
        storeAnswers(Activity.RESULT_CANCELED);
        assertNull(catalog("mag").getPurchase());
        assertFalse(kiosk.getCurrentDialog() != null && kiosk.getCurrentDialog().isShowing());

        buy("mag");
        storeAnswers(Activity.RESULT_OK);
        assertEquals("mag.sku", catalog("mag").getPurchase().getSku());
        // A successful purchase is also written to the app cache as JSON under the catalog's
        // purchase id.
        assertNotNull("kept in the cache", ZenvaZoViewerApplicationCache.getInstance().getJSON(catalog("mag").getPurchaseStringId()));
        assertTrue("its download is offered", latestMessage().endsWith("¿Desea descargarla?"));

        // A paid web catalog opens in the browser activity instead of offering a download.
        buy("web");
        storeAnswers(Activity.RESULT_OK);
        assertEquals(BrowserActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriptionPurchaseCoversItsCatalogs() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("sub.sku", "4,99 €");
        startKiosk();

        buy("sub");
        storeAnswers(Activity.RESULT_OK);
        LibrarySubscription subscription = kiosk.getCurrentLibrary().getAndroidSubscriptionWithId("sub1");
        // The purchase is stored on the subscription, and the catalog it covers reports bought and
        // downloaded.
        assertEquals("sub.sku", subscription.getPurchase().getSku());
        assertEquals(LibraryCatalogStatus.BOUGHT_AND_DOWNLOADED, catalog("sub").getStatus());
    }

    private void consume() throws InterruptedException {
        // Opens the extra options for mag, expects the consume dialog, and confirms it with the
        // positive button.
        listener().showAdditionalOptions(catalog("mag"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Consumir compra", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void storedPurchaseIsConsumedOnlyWhenTheStoreOwnsIt() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("mag.sku", "1,99 €");
        startKiosk();
        buy("mag");
        storeAnswers(Activity.RESULT_OK);

        // A purchase made through the store flow is consumed: the toast confirms it and the
        // purchase is cleared.
        consume();
        assertEquals("Compra eliminada", ShadowToast.getTextOfLatestToast());
        assertNull(catalog("mag").getPurchase());

        // This purchase is set directly, with only a product id and an empty signature, and did
        // not go through the store. Consuming it fails and the purchase stays.
        catalog("mag").setPurchase(new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"mag.sku\"}", ""));
        consume();
        assertEquals("Error al consumir la compra", ShadowToast.getTextOfLatestToast());
        assertNotNull(catalog("mag").getPurchase());
    }
}
