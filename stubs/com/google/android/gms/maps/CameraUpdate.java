// Stand-in for the Google Maps SDK (com.google.android.gms.maps), whose renderer is closed and needs Play services.
// The map keeps its markers, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, worked out against the map it is applied to.
 */
public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}
