/*
 * MapView creates this layer through the package-private constructor, and the layer turns content
 * positions into its own pixels through mapView's contentToViewX and contentToViewY. rebuild
 * creates one view per annotation from the delegate, type by type in the config's order, and adds
 * each as a child in that order, so later types are drawn over earlier ones. onLayout lets
 * FrameLayout place the children, then positionAnnotations moves each over its position; nothing
 * is shown until both config and delegate are set.
 */
package com.brisalio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The layer of a MapView that shows the delegate's annotations, each centred on its position in
 * content pixels and following the map as it pans and zooms. Annotations come in types, drawn in
 * the order the config lists them (back to front); tapping one activates it.
 */
@SuppressLint("ViewConstructor")
public class MapAnnotationLayout extends FrameLayout {
    public interface Config {
        /**
         * The annotation types to show, back to front.
         */
        int[] getAnnotationTypes();
    }

    public interface Delegate {
        int getNumberOfAnnotations(int type);

        /**
         * In content pixels.
         */
        Point getAnnotationPosition(int type, int index);

        View getAnnotationView(int type, int index);

        void onAnnotationActivated(int type, int index, View view);
    }

    /**
     * Ties a view to its type and index, so that its position can be asked of the delegate at each
     * placement.
     */
    private static class Annotation {
        final int type;
        final int index;
        final View view;

        Annotation(int type, int index, View view) {
            this.type = type;
            this.index = index;
            this.view = view;
        }
    }

    private final MapView mapView;
    @Nullable private Config config;
    @Nullable private Delegate delegate;
    /**
     * Kept in drawing order, the same as the child order.
     */
    private final List<Annotation> annotations = new ArrayList<>();

    MapAnnotationLayout(Context context, MapView mapView) {
        super(context);
        this.mapView = mapView;
    }

    public void setConfig(@Nullable Config config) {
        this.config = config;
        // Each setter rebuilds at once, so config and delegate may be set in either order.
        reloadData();
    }

    public void setDelegate(@Nullable Delegate delegate) {
        this.delegate = delegate;
        reloadData();
    }

    /**
     * Builds every annotation again.
     */
    public void reloadData() {
        rebuild(null);
    }

    /**
     * Builds the annotations of one type again.
     */
    public void updateType(int type) {
        rebuild(type);
    }

    private void rebuild(@Nullable Integer onlyType) {
        // The old annotations are copied before clearing, so types not being updated get their
        // same views back: with types [1, 2, 3] and updateType(2), types 1 and 3 are re-added as
        // they were, type 2 is built anew, and the order stays 1, 2, 3.
        List<Annotation> kept = new ArrayList<>(annotations);
        annotations.clear();
        removeAllViews();
        // With either one missing the layer stays empty, and the old views are discarded.
        if (config == null || delegate == null) {
            return;
        }
        for (int type : config.getAnnotationTypes()) {
            // onlyType is unboxed for the comparison, so the values are compared, not the objects.
            if (onlyType != null && onlyType != type) {
                for (Annotation annotation : kept) {
                    if (annotation.type == type) {
                        add(annotation);
                    }
                }
                continue;
            }
            // A type missing from the config's list is neither built nor kept.
            for (int index = 0; index < delegate.getNumberOfAnnotations(type); index++) {
                final View view = delegate.getAnnotationView(type, index);
                // Final copies for the click listener, which reports this annotation's own type
                // and index.
                final int annotationType = type, annotationIndex = index;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delegate is read at tap time, not when the listener was made.
                        if (delegate != null) {
                            delegate.onAnnotationActivated(annotationType, annotationIndex, v);
                        }
                    }
                });
                add(new Annotation(type, index, view));
            }
        }
    }

    private void add(Annotation annotation) {
        annotations.add(annotation);
        addView(annotation.view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The FrameLayout pass runs first; positionAnnotations then replaces its placements.
        super.onLayout(changed, left, top, right, bottom);
        positionAnnotations();
    }

    /**
     * Places each annotation over its map position.
     */
    void positionAnnotations() {
        // Positions come from the delegate, so without one the children keep FrameLayout's
        // placement.
        if (delegate == null) {
            return;
        }
        for (Annotation annotation : annotations) {
            Point position = delegate.getAnnotationPosition(annotation.type, annotation.index);
            View view = annotation.view;
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // The layer's own left and top are subtracted and the view is centred on the point: a
            // converted x of 300, in a layer whose left is 0, for a view 40 wide, gives 280 to
            // 320.
            int x = Math.round(mapView.contentToViewX(position.x) - getLeft() - width / 2f);
            int y = Math.round(mapView.contentToViewY(position.y) - getTop() - height / 2f);
            view.layout(x, y, x + width, y + height);
        }
    }
}
