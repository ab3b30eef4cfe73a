package com.obledor.fishingplan.billing;

import com.android.billingclient.api.h;

import java.util.List;

public interface BillingListener {

    void onReady();

    void onNoPurchases();

    void onPurchasesLoaded(List<h> purchases);

    void onPurchaseCountReceived(int purchasesCount);

    void onPurchaseCancelled();

}
