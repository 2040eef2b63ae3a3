// Stand-in for android-maps-utils clustering (com.google.maps.android), which runs only on top of the real Maps SDK.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws a cluster as one marker in the manager's cluster collection when shouldRenderAsCluster
 * says so, and otherwise each of its items as a marker in the item collection.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Map<Marker, T> markerToItem = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        markers = clusterManager.getMarkerCollection();
        clusterMarkers = clusterManager.getClusterMarkerCollection();
        markers.setOnMarkerClickListener(marker -> itemClickListener != null && itemClickListener.onClusterItemClick(markerToItem.get(marker)));
        clusterMarkers.setOnMarkerClickListener(marker -> clusterClickListener != null && clusterClickListener.onClusterClick(markerToCluster.get(marker)));
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and redrawn at once on the caller's thread, while the library
        // diffs and animates the change in the background.
        markers.clear();
        clusterMarkers.clear();
        markerToItem.clear();
        markerToCluster.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerToCluster.put(clusterMarkers.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());
                    onBeforeClusterItemRendered(item, options);
                    markerToItem.put(markers.addMarker(options), item);
                }
            }
        }
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Empty here, so a cluster marker keeps the default pin, while the library's default sets an
     * icon showing the item count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /**
     * Two or more items are drawn as one cluster marker.
     */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Here a cluster marker is drawn from two items up, while the library's default starts at
        // four, changeable through setMinClusterSize.
        return cluster.getSize() > 1;
    }

    /**
     * The item a marker of the item collection stands for, or null.
     */
    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }

    /**
     * The cluster a marker of the cluster collection stands for, or null.
     */
    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }
}
