// Stand-in for Google Play services' GoogleSignIn (host: Play services on a device): reading a
// sign-in result gives no account, only the "sign-in cancelled" status (12501); it unlocks nothing.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class GoogleSignIn {
    public static Status getSignedInAccountFromIntent(Intent data) {
        return new Status(12501);
    }
}
