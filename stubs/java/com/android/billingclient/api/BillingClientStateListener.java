/* Stand-in for Google Play Billing's BillingClientStateListener (host: the Play Store). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
