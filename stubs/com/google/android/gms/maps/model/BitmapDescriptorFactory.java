// Stand-in for the Google Maps SDK (com.google.android.gms.maps), whose renderer is closed and needs Play services.
// The map keeps its markers, camera and listeners and draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
