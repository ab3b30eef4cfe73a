/* Stand-in for Google Play Billing's SkuDetails (host: the Play Store). */
package com.android.billingclient.api;

public class j {
    final String sku;

    j(String sku) {
        this.sku = sku;
    }
}
