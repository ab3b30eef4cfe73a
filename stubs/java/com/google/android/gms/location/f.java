// Stand-in for Google Play services' LocationServices (host: Play services on a device): c the
// API, d the settings API.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class f {
    public static final Api<Void> c = new Api<>();
    public static final SettingsApi d = new SettingsApi();
}
