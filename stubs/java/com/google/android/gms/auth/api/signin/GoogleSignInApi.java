// Stand-in for Google Play services' GoogleSignInApi (host: Play services on a device): the
// sign-in intent is a plain Intent that no sign-in screen answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInApi {
    public Intent getSignInIntent(com.google.android.gms.common.api.GoogleApiClient client) {
        return new Intent();
    }
}
