/*
 * Holds the aspect-ratio arithmetic for subclasses that measure themselves: the fit and fill sizes
 * of a source in a box, and a stretched size rounded down to a grid. The static methods write into
 * or return a Point and read no view state; the two getters show the view's maximum size.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view with the aspect-ratio arithmetic its subclasses measure with.
 */
public class TristanImageView extends ImageView {
    public TristanImageView(Context context) {
        super(context);
    }

    public TristanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TristanImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The android:maxWidth of the view (Integer.MAX_VALUE when not set).
     */
    public int getMaximumWidth() {
        // This wraps ImageView's getMaxWidth under another name; getMaximumHeight does the same
        // for the height.
        return getMaxWidth();
    }

    public int getMaximumHeight() {
        return getMaxHeight();
    }

    /**
     * The smallest size with the source's aspect ratio that covers a box of boxWidth x boxHeight,
     * written into out. For example 400x300 into 200x200 gives 267x200. An unknown (0) source size
     * gives 0x0.
     */
    public static void getSizeThatFills(Point out, int sourceWidth, int sourceHeight, int boxWidth, int boxHeight) {
        // This guard keeps the ratios below from dividing by zero.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            out.set(0, 0);
            return;
        }
        // For example, 400x300 into 200x200 gives max(0.5, 0.667) = 0.667, so 266.7 rounds to 267
        // and 200 stays 200.
        scale(out, sourceWidth, sourceHeight, Math.max((double) boxWidth / sourceWidth, (double) boxHeight / sourceHeight));
    }

    /**
     * The largest size with the source's aspect ratio that fits inside a box of boxWidth x
     * boxHeight, written into out. For example 400x300 into 200x200 gives 200x150.
     */
    public static void getSizeThatFits(Point out, int sourceWidth, int sourceHeight, int boxWidth, int boxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            out.set(0, 0);
            return;
        }
        // For example, 400x300 into 200x200 gives min(0.5, 0.667) = 0.5, so 200x150.
        scale(out, sourceWidth, sourceHeight, Math.min((double) boxWidth / sourceWidth, (double) boxHeight / sourceHeight));
    }

    /**
     * The source size stretched (up or down) to fit inside (fit) or to cover (!fit) the max box,
     * each side rounded down to a multiple of granularity (1 for plain pixels). For example 100x50
     * into 800x800 gives 800x400 when fitting.
     */
    public static Point getStretchedSize(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight, int granularity, boolean fit) {
        Point out = new Point();
        if (fit) {
            getSizeThatFits(out, sourceWidth, sourceHeight, maxWidth, maxHeight);
        } else {
            getSizeThatFills(out, sourceWidth, sourceHeight, maxWidth, maxHeight);
        }
        // For example, 267x200 with a granularity of 16 becomes 256x192; a granularity of 1 leaves
        // the size as it is.
        out.set(out.x - out.x % granularity, out.y - out.y % granularity);
        return out;
    }

    private static void scale(Point out, int sourceWidth, int sourceHeight, double scale) {
        // Casting a double past the int range saturates, so an unbounded box stays in range.
        out.set((int) (sourceWidth * scale + 0.5), (int) (sourceHeight * scale + 0.5));
    }
}
