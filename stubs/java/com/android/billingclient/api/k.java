/* Stand-in for Google Play Billing's SkuDetailsParams and its Builder (host: the Play Store). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class k {
    final List<String> skus;

    private k(List<String> skus) {
        this.skus = skus;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {
        private final List<String> skus = new ArrayList<>();

        /** setType */
        public a_2 a(String skuType) {
            return this;
        }

        /** setSkusList */
        public a_2 a(List<String> skus) {
            this.skus.clear();
            this.skus.addAll(skus);
            return this;
        }

        /** build */
        public k a() {
            return new k(new ArrayList<>(skus));
        }
    }
}
