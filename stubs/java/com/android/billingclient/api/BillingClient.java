/*
 * Stand-in for Google Play Billing's BillingClient (host: the Play Store on a device). The store
 * here answers unpaid: the connection succeeds, no purchases are owned and a purchase flow ends
 * cancelled. Only a test may give it owned purchases, through grantPurchaseForTest; nothing in
 * the app calls that. Callbacks arrive on the main thread, as from the real client.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    /** Purchases that a test granted, by sku. */
    private static final Map<String, Purchase> granted = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Test hook: the store owns sku from now on, not yet acknowledged. */
    public static void grantPurchaseForTest(String sku) {
        synchronized (granted) {
            granted.put(sku, new Purchase(sku, "token-" + sku));
        }
    }

    /** Test hook: the store owns nothing again. */
    public static void resetForTest() {
        synchronized (granted) {
            granted.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (granted) {
            return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(granted.values()));
        }
    }

    /** Answers with details for every requested sku. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    /** Ends OK with the purchase if a test granted the sku, else cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase;
        synchronized (granted) {
            purchase = granted.get(params.skuDetails.sku);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
                } else {
                    purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    /** The purchase stays owned and is acknowledged from now on. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        synchronized (granted) {
            for (Purchase purchase : granted.values()) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
