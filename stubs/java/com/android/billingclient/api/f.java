/* Stand-in for Google Play Billing's BillingFlowParams and its Builder (host: the Play Store). */
package com.android.billingclient.api;

public class f {
    final j skuDetails;

    private f(j skuDetails) {
        this.skuDetails = skuDetails;
    }

    /** newBuilder */
    public static a_2 i() {
        return new a_2();
    }

    public static class a_2 {
        private j skuDetails;

        /** setSkuDetails */
        public a_2 a(j skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** build */
        public f a() {
            return new f(skuDetails);
        }
    }
}
