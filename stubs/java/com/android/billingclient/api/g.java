/*
 * Stand-in for Google Play Billing's BillingResult and its Builder (host: the Play Store).
 * Response codes as in the library: 0 OK, 1 USER_CANCELED.
 */
package com.android.billingclient.api;

public class g {
    private final int responseCode;

    private g(int responseCode) {
        this.responseCode = responseCode;
    }

    /** getResponseCode */
    public int a() {
        return responseCode;
    }

    /** newBuilder */
    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private int responseCode;

        /** setResponseCode */
        public a_2 a(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        /** build */
        public g a() {
            return new g(responseCode);
        }
    }
}
