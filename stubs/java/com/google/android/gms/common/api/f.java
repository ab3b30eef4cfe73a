// Stand-in for Google Play services' GoogleApiClient (host: Play services on a device): with no
// Play services to reach there is nothing to connect, and the connection never fails.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public class f {
    /** connect */
    public void c() { }

    public static final class a_2 {
        public a_2(Context context) { }

        /** enableAutoManage */
        public a_2 a(FragmentActivity activity, c_2 listener) {
            return this;
        }

        /** addApi */
        public a_2 a(Api<?> api) {
            return this;
        }

        /** addApi with options */
        public <O> a_2 a(Api<O> api, O options) {
            return this;
        }

        /** build */
        public f a() {
            return new f();
        }
    }

    /** OnConnectionFailedListener */
    public interface c_2 {
        void onDownloadError(b.a.a.a.d.b_2 result);
    }
}
