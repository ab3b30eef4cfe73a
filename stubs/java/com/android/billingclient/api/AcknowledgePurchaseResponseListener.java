/*
 * Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (host: the Play Store);
 * BillingManager calls it its consume listener.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
