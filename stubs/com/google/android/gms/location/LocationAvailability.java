// Stand-in for Play services' location availability (only Play services can make the real one):
// whether the stand-in FusedLocationProviderClient's provider can give fixes now.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
