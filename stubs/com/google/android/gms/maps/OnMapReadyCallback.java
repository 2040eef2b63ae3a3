// Stand-in for the Google Maps SDK (com.google.android.gms.maps), whose renderer is closed and needs Play services.
// The map keeps its markers, camera and listeners and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
