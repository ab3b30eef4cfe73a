// Stand-in for Google Play services' Auth (host: Play services on a device): e the Google sign-in
// API, f the sign-in calls.
package b.a.a.a.b.a;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class a_2 {
    public static final Api<GoogleSignInOptions> e = new Api<>();
    public static final GoogleSignInApi f = new GoogleSignInApi();
}
