/*
 * A map picture that can be panned and zoomed, with a full-size MapAnnotationLayout kept over it.
 * Every pan or zoom repositions the annotations. A new fitting scale is passed to the one optional
 * OnRecalcListener. The zoom limit comes from AMConfig instead of the base class default.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.data.AMConfig;

import javax.annotation.Nullable;

/**
 * A pannable, zoomable map picture with an annotation layer (pins, bubbles, the user's position)
 * that follows it. The zoom goes up to the config's map_max_zoom_multiple_of_min.
 */
public class MapView extends PanZoomView {
    public interface OnRecalcListener {
        /**
         * The map's fitting scale was worked out again (new size or new picture).
         */
        void onRecalc(MapView view);
    }

    private final MapAnnotationLayout annotationLayout;
    @Nullable private OnRecalcListener onRecalcListener;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        annotationLayout = new MapAnnotationLayout(context, this);
        // The layer is added here, and setDelegate inserts the content at index 0, so the
        // annotations always stay above the map picture.
        addView(annotationLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public MapAnnotationLayout getAnnotationLayout() {
        return annotationLayout;
    }

    public void setOnRecalcListener(@Nullable OnRecalcListener onRecalcListener) {
        this.onRecalcListener = onRecalcListener;
    }

    @Override
    protected float getMaxZoomFactor() {
        // This replaces PanZoomView's default of 4; maxZoomScale multiplies it by the fitting
        // scale.
        return AMConfig.getMaxMapZoomFactor();
    }

    @Override
    protected void onTransformChanged() {
        // This runs from applyTransform before the delegate's onPanZoom, so the annotations
        // already match the new transform when the delegate is told.
        annotationLayout.positionAnnotations();
    }

    @Override
    protected void onRecalc() {
        if (onRecalcListener != null) {
            onRecalcListener.onRecalc(this);
        }
    }
}
