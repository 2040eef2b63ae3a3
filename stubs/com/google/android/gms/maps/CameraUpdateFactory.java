// Stand-in for the Google Maps SDK (com.google.android.gms.maps), whose renderer is closed and needs Play services.
// The map keeps its markers, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(target, zoom);
            }
        };
    }

    /**
     * Centres the box and takes the highest zoom at which it fits in the map's view less the
     * padding on each side (a map not laid out yet counts as one 256-pixel tile).
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // A map not laid out yet counts as 256 pixels here, while the library throws
                // IllegalStateException for a bounds update made before layout.
                int width = Math.max(1, (map.width > 0 ? map.width : 256) - 2 * padding);
                int height = Math.max(1, (map.height > 0 ? map.height : 256) - 2 * padding);
                double lonSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double latSpan = GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude);
                double zoom = map.getMaxZoomLevel();
                if (lonSpan > 0) {
                    zoom = Math.min(zoom, log2(width / (256.0 * lonSpan)));
                }
                if (latSpan > 0) {
                    zoom = Math.min(zoom, log2(height / (256.0 * latSpan)));
                }
                zoom = Math.max(map.getMinZoomLevel(), zoom);
                return new CameraPosition(bounds.getCenter(), (float) zoom);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
