/* Stand-in for Google Play Billing's BillingClientStateListener (host: the Play Store). */
package com.android.billingclient.api;

public interface e {
    /** onBillingServiceDisconnected */
    void a();

    /** onBillingSetupFinished */
    void a(g billingResult);
}
