// Stand-in for Google Play Billing 4.x (not served here): answers unpaid; only a test's own call sets it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The billing client the app calls. No product is owned and a purchase flow ends USER_CANCELED. */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /**
     * Only four of the library's response codes, with the library's values.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Purchases made through a paid flow and not consumed yet, shared by all clients. */
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean testPurchaseFlowPaid;

    /**
     * Tests only: true makes each later purchase flow end paid (a PURCHASED purchase of the asked
     * SKU); false, the default, makes flows end USER_CANCELED again and forgets owned purchases.
     * The app never calls this.
     */
    public static void setTestPurchaseFlowPaid(boolean paid) {
        testPurchaseFlowPaid = paid;
        if (!paid) owned.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the library's build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always succeeds at once and never reports a disconnection, unlike the library, which
        // binds to a service on the device.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Gives one SkuDetails for each asked SKU. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Every asked SKU gets details, even one the library would not know as a product of the
        // app.
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** Starts the flow; its end reaches the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testPurchaseFlowPaid) {
            Purchase purchase = new Purchase(params.skuDetails.sku, Purchase.PurchaseState.PURCHASED,
                    "test-token-" + System.nanoTime());
            owned.add(purchase);
            List<Purchase> purchases = Collections.singletonList(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * skuType is ignored: every owned purchase is listed.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    /** Consumes an owned purchase (it is then no longer owned); an unknown token is ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }
}
