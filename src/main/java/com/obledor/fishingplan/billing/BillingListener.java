/*
 * Callbacks that billing code uses to report readiness, owned purchases, their count, and a
 * cancelled purchase.
 */
package com.obledor.fishingplan.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingListener {

    void onReady();

    void onNoPurchases();

    void onPurchasesLoaded(List<Purchase> purchases);

    void onPurchaseCountReceived(int purchasesCount);

    void onPurchaseCancelled();

}
