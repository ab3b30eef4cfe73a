// Stand-in for Google Play services' GoogleSignInApi (host: Play services on a device): the
// sign-in intent is a plain Intent that no sign-in screen answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent();
    }
}
