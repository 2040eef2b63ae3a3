// Stand-in for the Google Maps SDK (com.google.android.gms.maps), whose renderer is closed and needs Play services.
// The map keeps its markers, camera and listeners and draws nothing.
package com.google.android.gms.maps.model;

/**
 * Where the map looks: its centre and zoom level (0 shows the whole world in 256 pixels, each level
 * doubles that).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept here, while the library throws on it. Tilt and bearing are not
        // held at all.
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
