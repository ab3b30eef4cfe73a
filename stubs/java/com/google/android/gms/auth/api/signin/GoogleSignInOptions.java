// Stand-in for Google Play services' GoogleSignInOptions and its builder a_2 (host: Play services
// on a device); p is DEFAULT_SIGN_IN. Sign-in never succeeds here, so the options are not kept.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions p = new GoogleSignInOptions();

    private GoogleSignInOptions() { }

    public static final class a_2 {
        public a_2(GoogleSignInOptions options) { }

        /** requestIdToken */
        public a_2 a(String serverClientId) {
            return this;
        }

        /** requestEmail */
        public a_2 b() {
            return this;
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions();
        }
    }
}
