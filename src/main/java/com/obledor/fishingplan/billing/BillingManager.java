/*
 * Wraps the Play Billing client for one-time in-app products and reports results through a
 * BillingListener. The constructor connects at once. On the first successful connection after a
 * fresh install, it clears the app storage directory, records that the first run is done and calls
 * onReady, then loads owned purchases. Owned purchases found by a query go through
 * onPurchasesUpdated as if just bought, so both paths acknowledge and report the same way. Public
 * calls check the connected flag and reconnect first when it is false.
 */
package com.obledor.fishingplan.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.FeatureType;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.FishingPlanApp;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "a";

    private BillingClient billingClient;
    /**
     * True only between a successful setup and the next disconnect; runWhenConnected reads it to
     * decide whether to reconnect first.
     */
    private boolean connected = false;
    private BillingListener listener;

    public BillingManager(final Activity activity, final BillingListener billingListener) {
        listener = billingListener;
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // The first-run step happens before queryPurchases, so storage is cleared before any
        // purchase is reported; onReady is called only on that first run and not on later
        // launches.
        connect(new Runnable() {

            @Override
            public void run() {
                if (isFirstRun()) {
                    AppFileUtils.clearStorageDirectory();
                    markFirstRunDone();
                    billingListener.onReady();
                }
                queryPurchases();
            }
        });
    }

    private void processPurchases(Purchase.PurchasesResult purchasesResult) {
        // A failed query ends here without any listener call.
        if (billingClient == null || purchasesResult.getResponseCode() != BillingResponseCode.OK) {
            return;
        }
        // An empty result is reported through onNoPurchases, while a failed query stays silent.
        if (purchasesResult.getPurchasesList().isEmpty()) {
            listener.onNoPurchases();
            return;
        }
        // Already owned purchases go through the same handling as fresh ones
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(BillingResponseCode.OK);
        onPurchasesUpdated(builder.build(), purchasesResult.getPurchasesList());
    }

    /**
     * If setup does not return OK, connect never runs the runnable, so the requested work is
     * dropped without notice.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    private void launchPurchaseFlow(final Activity activity, String skuId) {
        String mSkuId = skuId;

        // If this feature check does not return OK, the user sees a toast and no product query is
        // made.
        if (billingClient.isFeatureSupported(FeatureType.IN_APP_ITEMS_ON_VR).getResponseCode() != BillingResponseCode.OK) {
            Log.e(TAG, "Feature not supported");
            Toast.makeText(activity, R.string.billing_feature_not_supported, Toast.LENGTH_LONG).show();
            return;
        }

        List<String> testProductsIds = new ArrayList<>();
        testProductsIds.add(mSkuId);

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setType(SkuType.INAPP);
        skuDetailsParamsBuilder.setSkusList(testProductsIds);

        // Queries details for just this one product id as an in-app item; the flow is launched
        // later, from the response callback.
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build()
                , new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // With no matching details, for example an unknown id, nothing is launched
                        // and no listener method is called; only the first entry is used.
                        if (list != null && !list.isEmpty()) {
                            BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                            billingFlowParamsBuilder.setSkuDetails(list.get(0));
                            BillingFlowParams billingParams = billingFlowParamsBuilder.build();
                            billingClient.launchBillingFlow(activity, billingParams);
                        }

                    }
                }

        );

    }

    /**
     * Each call starts a new connection attempt with its own callback; onConnected may be null and
     * runs only when setup returns OK.
     */
    private void connect(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Billing service disconnected");
                connected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    connected = true;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }
        });
    }

    private boolean isFirstRun() {
        SharedPreferences sharedPreferences = FishingPlanApp.getAppContext()
                .getSharedPreferences("sp_first_run_marker", Context.MODE_PRIVATE);
        // The key defaults to true when absent, so a fresh install or cleared app data counts as a
        // first run.
        return sharedPreferences.getBoolean("sp_first_run_marker_key", true);
    }

    private void markFirstRunDone() {
        FishingPlanApp.getAppContext().getSharedPreferences("sp_first_run_marker", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("sp_first_run_marker_key", false)
                .apply();
    }

    /**
     * Returns at once; the result arrives later through onNoPurchases or onPurchasesUpdated, after
     * the connection is ready.
     */
    public void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);
                processPurchases(result);
            }
        });
    }

    public void purchase(final Activity activity, final String skuId) {
        runWhenConnected(new Runnable() {
            @Override public void run() {
                launchPurchaseFlow(activity, skuId);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {

        // The work runs on a new background thread, so every listener callback made from here
        // arrives off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Only unacknowledged purchases are acknowledged, so owned purchases
                        // reported again are not acknowledged twice.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams.Builder consumeBuilder = AcknowledgePurchaseParams.newBuilder();
                            consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                            AcknowledgePurchaseParams consumeParams = consumeBuilder.build();
                            billingClient.acknowledgePurchase(consumeParams, consumeListener);
                        }
                    }
                    // The count is reported before the list, and both include purchases whose
                    // acknowledgement is still pending, because acknowledgePurchase returns
                    // without waiting.
                    listener.onPurchaseCountReceived(purchases.size());
                    listener.onPurchasesLoaded(purchases);

                } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                    // User cancellation is the only failure passed to the listener.
                    listener.onPurchaseCancelled();
                } else {
                    // Any other response code is only logged.
                    Log.e(TAG, "responce code: " + billingResult.getResponseCode());
                }

            }
        }).start();

    }

    AcknowledgePurchaseResponseListener consumeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

}
