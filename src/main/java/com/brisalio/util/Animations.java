/*
 * Builds an Anim that records a target alpha, a start offset and an end visibility, then start
 * applies them to a view through its ViewPropertyAnimator. The factory methods fix those values;
 * only the duration can be changed, and it must be set before start.
 */
package com.brisalio.util;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Short view animations, set up fluently and started on a view, e.g.
 * {@code Animations.fadeOut(View.GONE).durationMillis(300).start(view)}.
 */
public class Animations {
  private static final long DEFAULT_DURATION_MILLIS = 250;

  public static class Anim {
    /**
     * Null leaves the alpha as it is.
     */
    private final Float toAlpha;
    private final boolean show;
    /**
     * The visibility set when a fade out ends; null keeps the view visible but transparent.
     */
    private final Integer visibilityAtEnd;
    private final int fromX, fromY;
    /**
     * 250 ms unless durationMillis is called; chaining returns the same Anim, so one instance can
     * be started on several views.
     */
    private long durationMillis = DEFAULT_DURATION_MILLIS;

    private Anim(Float toAlpha, boolean show, Integer visibilityAtEnd, int fromX, int fromY) {
      this.toAlpha = toAlpha;
      this.show = show;
      this.visibilityAtEnd = visibilityAtEnd;
      this.fromX = fromX;
      this.fromY = fromY;
    }

    public Anim durationMillis(long durationMillis) {
      this.durationMillis = durationMillis;
      return this;
    }

    public void start(final View view) {
      // A hidden view is made visible at alpha 0 first so the fade starts transparent; an already
      // visible one fades from its current alpha.
      if (show && view.getVisibility() != View.VISIBLE) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
      }
      // The offset is applied at once and animated back to 0, so with slideFrom(0, 100) the view
      // starts 100 pixels lower.
      view.setTranslationX(fromX);
      view.setTranslationY(fromY);
      // Cancels any animation still running on the view so the new one starts from the values just
      // set.
      view.animate().cancel();
      ViewPropertyAnimator animator = view.animate();
      if (toAlpha != null) {
        animator.alpha(toAlpha);
      }
      animator.translationX(0).translationY(0).setDuration(durationMillis).withEndAction(new Runnable() {
        @Override
        public void run() {
          if (visibilityAtEnd != null) {
            // The view is hidden now, so it is made opaque again for when it is next shown.
            view.setVisibility(visibilityAtEnd);
            view.setAlpha(1);
          }
        }
      }).start();
    }
  }

  /**
   * Shows the view and fades it in.
   */
  public static Anim fadeIn() {
    return new Anim(1f, true, null, 0, 0);
  }

  /**
   * Fades the view out, leaving it visible but transparent.
   */
  public static Anim fadeOut() {
    return new Anim(0f, false, null, 0, 0);
  }

  /**
   * Fades the view out, then gives it the visibility (GONE or INVISIBLE).
   */
  public static Anim fadeOut(int visibilityAtEnd) {
    return new Anim(0f, false, visibilityAtEnd, 0, 0);
  }

  /**
   * Slides the view in from the offset (in pixels) to where it is.
   */
  public static Anim slideFrom(int dx, int dy) {
    return new Anim(null, false, null, dx, dy);
  }
}
