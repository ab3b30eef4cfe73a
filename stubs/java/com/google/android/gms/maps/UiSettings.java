// Stand-in for Google Play services' UiSettings (host: Play services on a device); the placeholder
// map has no controls or gestures to switch, so the setters change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void a(boolean enabled) { }

    public void b(boolean enabled) { }

    public void c(boolean enabled) { }
}
