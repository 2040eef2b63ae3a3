// Stand-in for android-maps-utils clustering (com.google.maps.android), which runs only on top of the real Maps SDK.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();

    Float getZIndex();
}
