// Stand-in for Google Play services' LocationServices (host: Play services on a device): the
// location API and its settings API.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<>();
    public static final SettingsApi SettingsApi = new SettingsApi();
}
