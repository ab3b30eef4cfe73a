/* Stand-in for Google Play Billing's BillingClientStateListener (host: the Play Store). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** onBillingServiceDisconnected */
    void onBillingServiceDisconnected();

    /** onBillingSetupFinished */
    void onBillingSetupFinished(BillingResult billingResult);
}
