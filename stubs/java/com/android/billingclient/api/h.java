/*
 * Stand-in for Google Play Billing's Purchase and Purchase.PurchasesResult (host: the Play
 * Store). Only the stand-in client makes them, for purchases that a test granted.
 */
package com.android.billingclient.api;

import java.util.List;

public class h {
    private final String sku;
    private final String purchaseToken;
    volatile boolean acknowledged;

    h(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /** getPurchaseToken */
    public String b() {
        return purchaseToken;
    }

    /** getSku */
    public String d() {
        return sku;
    }

    /** isAcknowledged */
    public boolean e() {
        return acknowledged;
    }

    public static class a_2 {
        private final int responseCode;
        private final List<h> purchases;

        a_2(int responseCode, List<h> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** getPurchasesList */
        public List<h> b() {
            return purchases;
        }

        /** getResponseCode */
        public int c() {
            return responseCode;
        }
    }
}
