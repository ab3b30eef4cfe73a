// Stand-in for Google Play services' LocationSettingsRequest and its builder a_2 (host: Play
// services on a device); the settings check answers the same for every request.
package com.google.android.gms.location;

public final class g {
    public static final class a_2 {
        /** addLocationRequest */
        public a_2 a(LocationRequest request) {
            return this;
        }

        /** setAlwaysShow */
        public a_2 a(boolean alwaysShow) {
            return this;
        }

        public g a() {
            return new g();
        }
    }
}
