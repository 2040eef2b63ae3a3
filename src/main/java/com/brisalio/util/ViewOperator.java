package com.brisalio.util;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brisalio.widget.AnimatedLinearLayout;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Simple wrapper around a view that provides a fluent interface to manipulating it.
 * <p>
 * This class provides a fluent interface for the most common modifications made to views, e.g. setting text,
 * changing the image, changing visibility, and changing padding and margins.
 * <p>
 * The input parameters to methods should cover as many cases as possible. For setting text, we accept any
 * CharSequence (not just String, necessarily). For different sized modifications, we also accept resource
 * inputs.
 * <p>
 * All of these methods accept a null view. If an implementation is provided with a null view, it will typically
 * do nothing and report no change.
 */
@SuppressWarnings("unused") /* Utils pattern: generic operations other methods may want */
public class ViewOperator {
  private final String name;
  private boolean changed;

  // Set once any operation on this instance has made a change.
  private boolean everChanged;
  @Nullable private final View view;

  private static final List<ViewOperator> allOperators = Lists.newLinkedList();

  /**
   * Get a ViewOperator for @p view
   */
  static ViewOperator of(@Nullable View view, String name) {
    // The name is kept only for messages such as the ones from get() and name().
    return new ViewOperator(view, name);
  }

  private ViewOperator(@Nullable View view, String name) {
    this.view = view;
    this.name = name;
  }

  /**
   * Throws NullPointerException with the operator's name when the view is missing. V is unchecked,
   * so a wrong type fails with ClassCastException at the caller's assignment.
   */
  public <V extends View> V get() throws NullPointerException {
    return Preconditions.checkNotNull(this.<V>getOrNull(), "View not found: " + name);
  }

  public <V extends View> V get(Class<V> aClass) throws NullPointerException {
    return Preconditions.checkNotNull(this.getOrNull(aClass), "View not found: " + name);
  }

  @Nullable
  public <V extends View> V getOrNull() throws NullPointerException {
    //noinspection unchecked
    return (V) view;
  }

  @Nullable
  public <V extends View> V getOrNull(Class<V> aClass) {
    // Returns null both when the view is missing and when it is not of the requested type.
    if (view != null && aClass.isAssignableFrom(view.getClass())) {
      return aClass.cast(view);
    }
    return null;
  }

  public boolean found() {
    return view != null;
  }

  public String name() {
    // Appends a marker for missing views so log messages show whether the lookup failed.
    return name + (found() ? "" : " <not found>");
  }

  public ViewOperator subview(int resId) {
    return ViewUtils.viewop(view, resId);
  }

  public ViewOperator subview(@Nullable List<Integer> resIds) {
    return ViewUtils.viewop(view, resIds);
  }

  /**
   * Returns whether the last operation on this ViewOperator changed the view.
   */
  public boolean didChange() {
    return changed;
  }

  /**
   * Returns whether any operation on this ViewOperator has ever changed the view.
   */
  public boolean didAnyChange() {
    return everChanged;
  }

  /**
   * everChanged is sticky: once true it stays true for the life of this instance, while changed
   * reflects only the latest operation.
   */
  private ViewOperator setChanged(boolean changed) {
    everChanged = everChanged || changed;
    this.changed = changed;
    return this;
  }

  /**
   * Set the action taken as changed.
   */
  private ViewOperator changed() {
    return setChanged(true);
  }

  /**
   * Request a layout of the view and set the action taken as changed.
   */
  private ViewOperator changedLayout() {
    if (view != null) {
      view.requestLayout();
    }
    return changed();
  }

  /**
   * Set the action taken as not changed.
   */
  private ViewOperator nochange() {
    return setChanged(false);
  }

  /**
   * Color the ImageView or TextView to the provided color
   * @see #color(int)
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  public ViewOperator colorImage(int color) {
    return color(color);
  }

  /**
   * Color the TextView @p color
   * @see #color(int)
   */
  @SuppressWarnings("deprecation")
  @Deprecated
  public ViewOperator colorText(int color) {
    return color(color);
  }

  /**
   * Color the ImageView or TextView the provided color
   */
  public ViewOperator color(int color) {
    return color(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Color the ImageView or TextView, or otherwise the view's background if it has one
   */
  public ViewOperator color(int color, PorterDuff.Mode mode) {
    // Order of preference: ImageView color filter, TextView text color, then the background
    // drawable's filter. For a TextView the mode is ignored.
    if (view == null) return nochange();

    if (view instanceof ImageView) {
      PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, mode);
      ImageView imageView = (ImageView) view;
      if (colorFilter.equals(imageView.getColorFilter())) {
        return nochange();
      }
      imageView.setColorFilter(colorFilter);
      return changed();
    } else if (view instanceof TextView) {
      TextView textView = (TextView) view;
      if (textView.getCurrentTextColor() == color) return nochange();
      textView.setTextColor(color);
      return changed();
    } else {
      if (view.getBackground() != null) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, mode);
        if (colorFilter.equals(view.getBackground().getColorFilter())) {
          return nochange();
        }
        view.getBackground().setColorFilter(colorFilter);
        return changed();
      } else {
        // A view of another type without a background is only logged, and no change is reported.
        Log.e("ViewOperator", "Unsupported view for coloring: " + name());
      }
    }
    return nochange();
  }

  /**
   * Set the text to @p text or hide the TextView if @p text is empty
   * @see #setText(CharSequence, boolean)
   */
  public ViewOperator setTextOrHide(@Nullable CharSequence text) {
    return setText(text, true);
  }

  /**
   * Set the text on the TextView and optionally hide it automatically if the @p text is empty
   */
  public ViewOperator setText(@Nullable CharSequence text, boolean hideIfEmpty) {
    // A non-null view must be a TextView; any other type fails the cast with a ClassCastException.
    if (view == null) {
      return nochange();
    }
    TextView textView = (TextView) view;
    // Visibility is applied before the text comparison, so hiding happens even when the text is
    // unchanged. A visibility change alone is not reported as a change.
    if (hideIfEmpty) {
      textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
    if (textView.getText().equals(text)) {
      return nochange();
    }
    textView.setText(text);
    return changed();
  }

  /**
   * Set the view's visibility. Specify true for View.VISIBLE or false for View.GONE
   */
  public ViewOperator setVisible(boolean visible) {
    return setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * @param visibility Set the view's visibility to View.VISIBLE, View.INVISIBLE, or View.GONE
   */
  public ViewOperator setVisibility(int visibility) {
    if (view == null) {
      return nochange();
    }
    if (view.getVisibility() == visibility) return nochange();
    view.setVisibility(visibility);
    return changed();
  }

  /**
   * Set whether or not the view is hidden or shown, animating the change within an AnimatedLinearLayout
   */
  public ViewOperator animateVisible(boolean visible) {
    // When the parent is an AnimatedLinearLayout, a change is always reported, even if the view
    // was already in the requested state. Otherwise this falls back to setVisible, which compares
    // the current visibility.
    if (view == null) return nochange();

    if (!(view.getParent() instanceof AnimatedLinearLayout)) {
      return setVisible(visible);
    }

    AnimatedLinearLayout parent = (AnimatedLinearLayout) view.getParent();
    if (!visible)
      parent.animateHide(view);
    else {
      parent.shouldAnimate();
      view.setVisibility(View.VISIBLE);
    }
    return changed();
  }

  /**
   * Set whether or not the view is hidden or shown, optionally animating the change within an AnimatedLinearLayout
   */
  @Deprecated
  public ViewOperator setVisible(boolean visible, boolean animate) {
    return animate ? animateVisible(visible) : setVisible(visible);
  }

  public ViewOperator setAlpha(float alpha) {
    if (view == null) return nochange();
    // Clamp the value
    alpha = Math.min(1f, Math.max(0f, alpha));
    // After clamping, e.g. 1.5 becomes 1 and -0.2 becomes 0, so an out-of-range value equal to the
    // current edge is no change.
    if (view.getAlpha() == alpha) return nochange();
    view.setAlpha(alpha);
    return changed();
  }

  public ViewOperator setPaddingRes(int dimensionRes) {
    if (view == null) {
      return nochange();
    }
    return setPadding(view.getResources().getDimensionPixelOffset(dimensionRes));
  }

  public ViewOperator setPadding(int padding) {
    return setPaddings(padding, padding, padding, padding);
  }

  public ViewOperator setPaddingsRes(int startRes, int topRes, int endRes, int bottomRes) {
    if (view == null) return nochange();

    return setPaddings(
        view.getResources().getDimensionPixelOffset(startRes), view.getResources().getDimensionPixelOffset(topRes),
        view.getResources().getDimensionPixelOffset(endRes), view.getResources().getDimensionPixelOffset(bottomRes));
  }

  /**
   * Each step overwrites the last-operation flag, so after this call didChange() reflects only the
   * bottom padding. Use didAnyChange() to learn whether any side changed.
   */
  public ViewOperator setPaddings(int start, int top, int end, int bottom) {
    return setPaddingStart(start).
        setPaddingTop(top).
        setPaddingEnd(end).
        setPaddingBottom(bottom);
  }

  /**
   * Set the start padding of the view
   */
  public ViewOperator setPaddingStartRes(int widthRes) {
    if (view == null) {
      return nochange();
    }
    return setPaddingStart(view.getResources().getDimensionPixelOffset(widthRes));
  }

  /**
   * Set the start padding of the view
   */
  public ViewOperator setPaddingStart(int widthPixels) {
    if (view == null) return nochange();
    if (widthPixels == getPaddingStart()) return nochange();
    // use the "relative" paddings to help with RTL, etc.
    view.setPaddingRelative(widthPixels, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
    return changedLayout();
  }

  public ViewOperator setPaddingTopRes(int heightRes) {
    if (view == null) {
      return nochange();
    }
    return setPaddingTop(view.getResources().getDimensionPixelOffset(heightRes));
  }

  /**
   * Set the top padding of the view
   */
  public ViewOperator setPaddingTop(int heightPixels) {
    if (view == null) return nochange();
    if (heightPixels == view.getPaddingTop()) return nochange();
    // Left and right are passed as absolute values here, while start and end are set through
    // setPaddingRelative.
    view.setPadding(view.getPaddingLeft(), heightPixels, view.getPaddingRight(), view.getPaddingBottom());
    return changedLayout();
  }

  public ViewOperator setPaddingEndRes(int widthRes) {
    if (view == null) {
      return nochange();
    }
    return setPaddingEnd(view.getResources().getDimensionPixelOffset(widthRes));
  }

  /**
   * Set the end padding of the view
   */
  public ViewOperator setPaddingEnd(int widthPixels) {
    if (view == null || widthPixels == getPaddingEnd()) return nochange();
    // use the "relative" paddings to help with RTL, etc.
    view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), widthPixels, view.getPaddingBottom());
    return changedLayout();
  }

  public ViewOperator setPaddingBottomRes(int heightRes) {
    if (view == null) {
      return nochange();
    }
    return setPaddingBottom(view.getResources().getDimensionPixelOffset(heightRes));
  }

  /**
   * Set the bottom padding of the view
   */
  public ViewOperator setPaddingBottom(int heightPixels) {
    if (view == null || heightPixels == view.getPaddingBottom()) return nochange();
    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), heightPixels);
    return changedLayout();
  }

  /**
   * Get the margin-left of the current view, or 0 if the view has no MarginLayoutParams.
   */
  public int getMarginLeft() {
    if (view == null) return 0;
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      return 0;
    }
    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
    return mp.leftMargin;
  }

  /**
   * Get the margin-start of the current view, or 0 if the view has no MarginLayoutParams.
   */
  public int getMarginStart() {
    if (view == null) return 0;
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      return 0;
    }

    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
    return mp.getMarginStart();
  }

  /**
   * Get the margin-top of the current view, or 0 if the view has no MarginLayoutParams.
   */
  public int getMarginTop() {
    if (view == null) return 0;
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      return 0;
    }

    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
    return mp.topMargin;
  }

  /**
   * Get the margin-right of the current view, or 0 if the view has no MarginLayoutParams.
   */
  public int getMarginRight() {
    if (view == null) return 0;
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      return 0;
    }

    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
    return mp.rightMargin;
  }

  /**
   * Get the margin-end of the current view, or 0 if the view has no MarginLayoutParams.
   */
  public int getMarginEnd() {
    if (view == null) return 0;
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      return 0;
    }

    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
    return mp.getMarginEnd();
  }

  /**
   * Get the margin-bottom of the current view, or 0 if the view has no MarginLayoutParams.
   */
  public int getMarginBottom() {
    if (view == null) return 0;
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
      return 0;
    }

    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) layoutParams;
    return mp.bottomMargin;
  }

  /**
   * Returns getMarginStart() + getMarginEnd()
   */
  public int getMarginWidth() {
    return getMarginStart() + getMarginEnd();
  }

  /**
   * Returns getMarginTop() + getMarginBottom()
   */
  public int getMarginHeight() {
    return getMarginTop() + getMarginBottom();
  }

  /**
   * Get the padding-start of the current view, or 0 if there is no view
   */
  public int getPaddingStart() {
    if (view == null) return 0;
    return view.getPaddingStart();
  }

  /**
   * Get the padding-top of the current view, or 0 if there is no view
   */
  public int getPaddingTop() {
    if (view == null) return 0;
    return view.getPaddingTop();
  }

  /**
   * Get the padding-end of the current view, or 0 if there is no view
   */
  public int getPaddingEnd() {
    if (view == null) return 0;
    return view.getPaddingEnd();
  }


  /**
   * Get the padding-bottom of the current view, or 0 if there is no view
   */
  public int getPaddingBottom() {
    if (view == null) return 0;
    return view.getPaddingBottom();
  }

  /**
   * return getPaddingStart() + getPaddingEnd()
   */
  public int getPaddingWidth() {
    return getPaddingStart() + getPaddingEnd();
  }

  /**
   * return getPaddingTop() + getPaddingBottom()
   */
  public int getPaddingHeight() {
    return getPaddingTop() + getPaddingBottom();
  }

  /**
   * The view must be non-null. If the view has no MarginLayoutParams, this installs new ones: a
   * copy that keeps the existing width and height, or WRAP_CONTENT in both directions when there
   * were none. Callers therefore always get a writable MarginLayoutParams.
   */
  protected ViewGroup.MarginLayoutParams getMarginLayoutParams() {
    ViewGroup.LayoutParams lp = Preconditions.checkNotNull(view).getLayoutParams();
    if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
      if (lp == null) {
        lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      } else {
        lp = new ViewGroup.MarginLayoutParams(lp);
      }
      view.setLayoutParams(lp);
    }
    return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
  }

  /**
   * Uses getDimensionPixelSize, which rounds and keeps any non-zero size at least 1px. The
   * per-side margin and padding resource setters use getDimensionPixelOffset, which truncates.
   */
  public ViewOperator setMarginRes(int dimensionRes) {
    if (view == null) {
      return nochange();
    }
    return setMargin(view.getResources().getDimensionPixelSize(dimensionRes));
  }

  public ViewOperator setMargin(int margin) {
    return setMargins(margin, margin, margin, margin);
  }

  public ViewOperator setMarginsRes(int startRes, int topRes, int endRes, int bottomRes) {
    if (view == null) return nochange();

    return setMargins(
        view.getResources().getDimensionPixelOffset(startRes), view.getResources().getDimensionPixelOffset(topRes),
        view.getResources().getDimensionPixelOffset(endRes), view.getResources().getDimensionPixelOffset(bottomRes));
  }

  /**
   * As with setPaddings, didChange() afterwards reflects only the bottom margin, while
   * didAnyChange() records every side.
   */
  public ViewOperator setMargins(int start, int top, int end, int bottom) {
    return setMarginStart(start).
        setMarginTop(top).
        setMarginEnd(end).
        setMarginBottom(bottom);
  }

  public ViewOperator setMarginStartRes(int resId) {
    if (view == null) {
      return nochange();
    }
    return setMarginStart(view.getResources().getDimensionPixelOffset(resId));
  }

  /**
   * Set the margin-start (and margin-left) of the current view.
   */
  public ViewOperator setMarginStart(int margin) {
    if (view == null) return nochange();
    // getMarginStart() returns 0 when the view has no MarginLayoutParams. Setting 0 on such a view
    // is therefore no change, and no params are created.
    if (margin == getMarginStart()) return nochange();

    // Both the absolute and the relative field are written, so the margin applies whether or not
    // the layout resolves margins relative to direction.
    getMarginLayoutParams().leftMargin = margin;
    getMarginLayoutParams().setMarginStart(margin);

    return changedLayout();
  }

  public ViewOperator setMarginTopRes(int resId) {
    if (view == null) {
      return nochange();
    }
    return setMarginTop(view.getResources().getDimensionPixelOffset(resId));
  }

  /**
   * Set the margin-top of the current view.
   */
  public ViewOperator setMarginTop(int margin) {
    if (view == null || margin == getMarginTop()) return nochange();
    getMarginLayoutParams().topMargin = margin;
    return changedLayout();
  }

  public ViewOperator setMarginEndRes(int resId) {
    if (view == null) {
      return nochange();
    }
    return setMarginEnd(view.getResources().getDimensionPixelOffset(resId));
  }

  /**
   * Set the margin-end (and margin-right) of the current view.
   */
  public ViewOperator setMarginEnd(int margin) {
    if (view == null) return nochange();
    if (margin == getMarginEnd()) return nochange();

    getMarginLayoutParams().rightMargin = margin;
    getMarginLayoutParams().setMarginEnd(margin);

    return changedLayout();
  }

  public ViewOperator setMarginBottomRes(int resId) {
    if (view == null) {
      return nochange();
    }
    return setMarginBottom(view.getResources().getDimensionPixelOffset(resId));
  }

  /**
   * Set the margin-bottom of the current view.
   */
  public ViewOperator setMarginBottom(int margin) {
    if (view == null || margin == getMarginBottom()) return nochange();
    getMarginLayoutParams().bottomMargin = margin;

    return changedLayout();
  }

  /**
   * Set the width using a resource. @see {@link #setLayoutWidth(int)}
   */
  public ViewOperator setLayoutWidthRes(int widthRes) {
    if (view == null) {
      return nochange();
    }
    return setLayoutWidth(view.getResources().getDimensionPixelSize(widthRes));
  }

  /**
   * Set the layout width of the view in pixels.
   *
   * @param widthPixels The width in pixels
   */
  public ViewOperator setLayoutWidth(int widthPixels) {
    // Accepts pixel values or the negative LayoutParams constants MATCH_PARENT and WRAP_CONTENT. A
    // view without LayoutParams is left alone and no change is reported.
    if (view == null) {
      return nochange();
    }
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp != null && lp.width != widthPixels) {
      lp.width = widthPixels;
      return changedLayout();
    }
    return nochange();
  }

  /**
   * Set the Height using a resource. @see {@link #setLayoutHeight(int)}
   */
  public ViewOperator setLayoutHeightRes(int heightRes) {
    if (view == null) {
      return nochange();
    }
    return setLayoutHeight(view.getResources().getDimensionPixelSize(heightRes));
  }

  /**
   * Set the layout height of the view in pixels.
   *
   * @param heightPixels The Height in pixels
   */
  public ViewOperator setLayoutHeight(int heightPixels) {
    // Same rules as setLayoutWidth: a view without LayoutParams is left alone and no change is
    // reported.
    if (view == null) {
      return nochange();
    }
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp != null && lp.height != heightPixels) {
      lp.height = heightPixels;
      return changedLayout();
    }
    return nochange();
  }

  /**
   * A non-null view must be an ImageView, or the cast throws. This is also true of every setImage
   * overload.
   */
  public ViewOperator clearImage() {
    ImageView image = (ImageView) this.view;
    if (image == null || image.getDrawable() == null) {
      return nochange();
    }
    image.setImageDrawable(null);
    return changed();
  }

  /**
   * Sets the image to @a drawable
   */
  public ViewOperator setImage(@Nullable final Drawable drawable) {
    ImageView image = (ImageView) this.view;
    // Drawables are compared by identity, so an equal but distinct drawable is still set and
    // reported as a change.
    if (image == null || image.getDrawable() == drawable) {
      return nochange();
    }
    image.setImageDrawable(drawable);
    return changed();
  }

  /**
   * Sets the image to @a bitmap
   */
  public ViewOperator setImage(@Nullable final Bitmap bitmap) {
    ImageView imageView = (ImageView) this.view;
    if (imageView == null) {
      return nochange();
    }
    // Same rule as the other image setters: a change is reported only if a layout was requested
    // before or after setting the bitmap. A same-size image that needs no layout counts as no
    // change.
    boolean alreadyRequested = imageView.isLayoutRequested();
    imageView.setImageBitmap(bitmap);
    if (!alreadyRequested && !imageView.isLayoutRequested()) {
      return nochange();
    }
    return changed();
  }

  /**
   * Sets the image to the drawable resource @a resId
   */
  public ViewOperator setImage(final int resId) {
    final ImageView imageView = (ImageView) this.view;
    if (imageView == null) {
      return nochange();
    }
    // Treat the change as a change only if a layout was requested before or after setting the image.
    boolean alreadyRequested = imageView.isLayoutRequested();
    imageView.setImageResource(resId);
    if (!alreadyRequested && !imageView.isLayoutRequested()) {
      return nochange();
    }
    return changed();
  }

  /**
   * Sets the image to the content at @a uri
   */
  public ViewOperator setImage(@Nullable final Uri uri) {
    final ImageView imageView = (ImageView) this.view;
    if (imageView == null) {
      return nochange();
    }
    // Treat the change as a change only if a layout was requested before or after setting the image.
    boolean alreadyRequested = imageView.isLayoutRequested();
    imageView.setImageURI(uri);
    if (!alreadyRequested && !imageView.isLayoutRequested()) {
      return nochange();
    }
    return changed();
  }

  /**
   * Returns all immediate children of this view. If the current view is not a ViewGroup, the returned list will
   * be empty.
   */
  public ImmutableList<View> children() {
    if (!(view instanceof ViewGroup)) {
      return ImmutableList.of();
    }
    ViewGroup container = (ViewGroup) view;
    ImmutableList.Builder<View> result = ImmutableList.builder();
    for (int index = 0; index < container.getChildCount(); index++) {
      result.add(container.getChildAt(index));
    }
    return result.build();
  }

  /**
   * Returns all immediate children that match the type given
   * <p>
   * See also: {@link #descendants(Class)}
   */
  public <V extends View> ImmutableList<V> children(final Class<V> type) {
    // Non-matching children are mapped to null and then filtered out, which keeps the list typed
    // as V.
    if (!(view instanceof ViewGroup)) {
      return ImmutableList.of();
    }
    return FluentIterable.from(children())
        .transform(new Function<View, V>() {
          @Override
          @Nullable
          public V apply(View input) {
            return type.isInstance(input) ? type.cast(input) : null;
          }
        })
        .filter(Predicates.notNull())
        .toList();
  }

  /**
   * Get this view and all its descendants that are of the given type
   *
   * @param type View or ViewGroup subclass to filter
   */
  public <V extends View> ImmutableList<V> descendants(final Class<V> type) {
    ImmutableList.Builder<V> builder = ImmutableList.builder();
    if (type.isInstance(view)) {
      builder.add(type.cast(view));
    }
    for (View child : children()) {
      builder.addAll(ViewUtils.viewop(child).descendants(type));
    }
    return builder.build();
  }

  /**
   * Find a parent of this view matching the provided type, if it exists.
   */
  public <V extends ViewParent> Optional<V> findParent(Class<V> parentClass) {
    // The search starts at the parent, so the view itself is never returned even if it matches.
    if (view == null) {
      return Optional.absent();
    }
    ViewParent parent = view.getParent();
    while (parent != null) {
      if (parentClass.isInstance(parent)) {
        return Optional.of(parentClass.cast(parent));
      }
      parent = parent.getParent();
    }
    return Optional.absent();
  }

  /**
   * Measure and layout the view to determine the (likely) new origin of the view. Then, animate a return from the
   * original origin to the current origin, giving the effect that the view "animated" to its new location.
   */
  public ViewOperator animateOriginChange() {
    // Nothing is done unless the view has a parent that is itself a View.
    if (view == null || !(view.getParent() instanceof View)) return nochange();

    float currentLeft = view.getLeft(), currentTop = view.getTop();
    View parent = (View) view.getParent();
    // Re-measures the parent at its current measured size with EXACTLY specs and lays it out in
    // place, so only the children's positions are recomputed. The positions read before and after
    // this are then compared.
    parent.measure(
        View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
    parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());

    float newLeft = view.getLeft(), newTop = view.getTop();
    if (currentLeft == newLeft && currentTop == newTop) return nochange();

    // The slide starts from the old offset relative to the new position. Example: old left 100 and
    // new left 40 gives slideFrom(60, 0).
    Animations.slideFrom((int) (currentLeft - newLeft), (int) (currentTop - newTop)).start(view);

    return changed();
  }

  /**
   * Inflate the layout using the current view as parent, without attaching the result to it.
   *
   * @param resId A resource id for a layout
   * @return A ViewOperator for the inflated view, or a "not found" ViewOperator if inflation was not possible
   */
  public ViewOperator inflate(int resId) {
    // Throws NullPointerException when the view is missing and ClassCastException when it is not a
    // ViewGroup. The group is passed as root only so the inflated view gets LayoutParams suited to
    // it.
    ViewGroup thisGroup = get();
    if (resId != 0) {
      try {
        View inflatedView = LayoutInflater.from(thisGroup.getContext()).inflate(resId, thisGroup, false);
        return ViewUtils.viewop(inflatedView);
      } catch (Resources.NotFoundException e) {
        TristanLogger.error(e);
      }
    }
    // A zero id or a missing resource yields a "not found" operator named after the group and id,
    // instead of throwing.
    return ViewOperator.of(null, ViewUtils.getViewName(thisGroup, resId));
  }

  /**
   * The inflated view is appended as the last child of this group. A failed inflate attaches
   * nothing and returns the not-found operator.
   */
  public ViewOperator inflateAndAttach(int resId) {
    final ViewOperator vo = inflate(resId);
    if (vo.found()) {
      ViewGroup container = get();
      container.addView(vo.<View>get());
    }
    return vo;
  }

  /**
   * Similar to View.hitRect, but relative to the provided View
   */
  public boolean rectInView(View container, Rect offset) {
    // Walks up from this view, adding each view's left/top to the rect until the container is
    // reached, so the result is in the container's coordinates. Example: a 30x40 view at (10,20)
    // inside a parent at (5,5) whose parent is the container gives (15,25,45,65). The container's
    // own left/top are not added. A null view empties the rect and returns false.
    View subview = view;
    if (subview == null) {
      offset.setEmpty();
      return false;
    } else {
      offset.set(0, 0, subview.getWidth(), subview.getHeight());
      if (container == view) {
        return true;
      }

      do {
        offset.offset(subview.getLeft(), subview.getTop());

        // If we've reached the top of the hierarchy without meeting the container
        if (!(subview.getParent() instanceof View)) {
          offset.offset(-container.getLeft(), -container.getTop());
          for (ViewParent v = container.getParent(); v instanceof View; v = v.getParent()) {
            offset.offset(-((View) v).getLeft(), -((View) v).getTop());
          }

          return false;
        } else {
          subview = (View) subview.getParent();
        }

        // If we've reached the intended end
        if (subview == container) {
          break;
        }

      } while (true);

      return true;
    }
  }

  /**
   * Return an immutable list of views in this view hierarchy whose tag, split on spaces, commas and semicolons,
   * contains @p tag
   */
  public ImmutableList<View> subviewsTagged(String tag) {
    // Only descendants are examined, not this view itself. Example: a tag "header, big" splits
    // into "header" and "big", so searching "big" matches it. Repeated separators yield empty
    // tags.
    ImmutableList.Builder<View> result = ImmutableList.builder();
    for (View child : this.children()) {
      Object tagValue = child.getTag();
      if (tagValue != null) {
        Iterable<String> tags = Splitter.onPattern(" *[;, ] *").split(tagValue.toString());
        if (Iterables.contains(tags, tag)) {
          result.add(child);
        }
      }
      result.addAll(ViewUtils.viewop(child).subviewsTagged(tag));
    }
    return result.build();
  }

  public boolean isAncestorOf(@Nullable View descendant) {
    return _isAncestorOf(view, descendant);
  }

  /**
   * True when ancestor is descendant itself or any View reached by walking up from descendant's
   * parents. The walk stops at the first non-View parent.
   */
  private static boolean _isAncestorOf(@Nullable View ancestor, @Nullable View descendant) {
    if (descendant == null || ancestor == null) return false;
    if (descendant == ancestor) return true;
    ViewParent parent = descendant.getParent();
    return parent instanceof View && _isAncestorOf(ancestor, ((View) parent));
  }

  public List<Integer> toPathIn(@Nullable ViewGroup container) {
    return ViewUtils.getViewPathIn(view, container);
  }

  public List<Integer> toPathIn(@Nullable Activity activity) {
    return ViewUtils.getViewPathIn(view, activity);
  }

  /**
   * Disable the given LayoutTransition types (all types if none are given) on this ViewGroup, creating a
   * LayoutTransition if it has none.
   */
  @TargetApi(16)
  public ViewOperator disableLayoutTransition(int... types) {
    // Installing a new LayoutTransition when the group has none is not itself reported as a
    // change. A change is reported only if at least one requested type was enabled.
    ViewGroup group = getOrNull(ViewGroup.class);
    if (group == null) return nochange();

    LayoutTransition layoutTransition = group.getLayoutTransition();
    if (layoutTransition == null) {
      layoutTransition = new LayoutTransition();
      group.setLayoutTransition(layoutTransition);
    }
    if (types == null || types.length == 0) {
      types = new int[]{LayoutTransition.APPEARING/*View*/,
                        LayoutTransition.DISAPPEARING/*View*/,
                        LayoutTransition.CHANGE_APPEARING/*ViewGroup*/,
                        LayoutTransition.CHANGE_DISAPPEARING/*ViewGroup*/,
                        LayoutTransition.CHANGING/*View*/,};
    }

    boolean atLeastOneIsEnabled = false;
    for (int type : types) {
      if (layoutTransition.isTransitionTypeEnabled(type)) {
        atLeastOneIsEnabled = true;
        break;
      }
    }
    if (!atLeastOneIsEnabled) return nochange();

    for (int type : types) {
      layoutTransition.disableTransitionType(type);
    }
    return changed();
  }

  /**
   * Enable the given LayoutTransition types (all types if none are given) on this ViewGroup, creating a
   * LayoutTransition if it has none.
   */
  @TargetApi(16)
  public ViewOperator enableLayoutTransition(int... types) {
    // Creates a LayoutTransition if missing, like disableLayoutTransition. A change is reported
    // only if at least one requested type was disabled.
    ViewGroup group = getOrNull(ViewGroup.class);
    if (group == null) return nochange();

    LayoutTransition layoutTransition = group.getLayoutTransition();
    if (layoutTransition == null) {
      layoutTransition = new LayoutTransition();
      group.setLayoutTransition(layoutTransition);
    }
    if (types == null || types.length == 0) {
      types = new int[]{ LayoutTransition.APPEARING /*View*/,
          LayoutTransition.DISAPPEARING /*View*/,
          LayoutTransition.CHANGE_APPEARING /*ViewGroup*/,
          LayoutTransition.CHANGE_DISAPPEARING /*ViewGroup*/,
          LayoutTransition.CHANGING /*View*/ };
    }

    boolean atLeastOneIsDisabled = false;
    for (int type : types) {
      if (!layoutTransition.isTransitionTypeEnabled(type)) {
        atLeastOneIsDisabled = true;
        break;
      }
    }
    if (!atLeastOneIsDisabled) return nochange();

    for (int type : types) {
      layoutTransition.enableTransitionType(type);
    }
    return changed();
  }
}
