// Stand-in for android-maps-utils clustering (com.google.maps.android), which runs only on top of the real Maps SDK.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
