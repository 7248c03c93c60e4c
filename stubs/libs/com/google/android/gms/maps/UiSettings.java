// Stand-in for Google Maps' UiSettings (Play services absent): there are no map controls to show.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
