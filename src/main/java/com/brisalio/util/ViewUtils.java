/*
 * Every viewop overload pairs the view it finds with a readable name from getViewName, so a
 * message can still say which view was meant when the lookup found nothing. getViewPathIn and the
 * child-index viewop are inverses: one records the child indexes from a container down to a view,
 * the other follows them back down. postOrCleanup and cleanupPosts share the posts map, where each
 * pending post is kept under its view until it runs or the view is cleaned up.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * Helpers for views: ViewOperators for fluent changes, names and paths of views for messages, and
 * posts that are dropped when their view leaves the window.
 */
public class ViewUtils {
  /**
   * Views tagged with this (android:tag="debug") print what printIfDebugTag is given.
   */
  private static final String DEBUG_TAG = "debug";

  /**
   * Runnables posted through postOrCleanup and not run yet, by view.
   */
  private static final Map<View, Set<Runnable>> posts = Collections.synchronizedMap(new WeakHashMap<View, Set<Runnable>>());

  public static ViewOperator viewop(@Nullable View view) {
    return ViewOperator.of(view, getViewName(view));
  }

  /**
   * The view with the id inside view (or view itself).
   */
  public static ViewOperator viewop(@Nullable View view, int resId) {
    // The name is built from the parent and the id, not from the found view, so it still says what
    // was sought when findViewById returns null.
    return ViewOperator.of(view == null ? null : view.findViewById(resId), getViewName(view, resId));
  }

  public static ViewOperator viewop(Activity activity, int resId) {
    return ViewOperator.of(activity.findViewById(resId), getViewName(activity.getWindow().getDecorView(), resId));
  }

  /**
   * The view reached from view through the child indexes of the path (as getViewPathIn gives);
   * a "not found" operator when a step is missing or the path is null.
   */
  public static ViewOperator viewop(@Nullable View view, @Nullable List<Integer> childIndexPath) {
    // A null path leaves found null, so the result is a not-found operator.
    View found = childIndexPath == null ? null : view;
    if (childIndexPath != null) {
      for (int index : childIndexPath) {
        // Example: the path [2, 0] takes child 2 of view, then that child's child 0; an index out
        // of range, or a step that reaches a plain View, ends the walk with null.
        if (found instanceof ViewGroup && index >= 0 && index < ((ViewGroup) found).getChildCount()) {
          found = ((ViewGroup) found).getChildAt(index);
        } else {
          found = null;
          break;
        }
      }
    }
    return ViewOperator.of(found, getViewName(view) + childIndexPath);
  }

  /**
   * For example "TextView#stop_title", or "TextView" for a view without an id.
   */
  public static String getViewName(@Nullable View view) {
    if (view == null) {
      return "null";
    }
    String name = view.getClass().getSimpleName();
    return view.getId() == View.NO_ID ? name : name + "#" + getResourceName(view.getResources(), view.getId());
  }

  /**
   * The name of the resource id looked up inside parent, for example "LinearLayout/stop_title".
   * The id may be 0 or any resource (a layout, for instance).
   */
  public static String getViewName(@Nullable View parent, int resId) {
    return getViewName(parent) + "/" + (parent == null ? "0x" + Integer.toHexString(resId) : getResourceName(parent.getResources(), resId));
  }

  private static String getResourceName(Resources resources, int resId) {
    try {
      return resources.getResourceEntryName(resId);
    } catch (Resources.NotFoundException e) {
      // Ids with no entry, such as 0, fall back to the hex form, so naming a view never throws.
      return "0x" + Integer.toHexString(resId);
    }
  }

  /**
   * The child indexes that lead from container down to view, or null when view is not inside it.
   */
  @Nullable
  public static List<Integer> getViewPathIn(@Nullable View view, @Nullable ViewGroup container) {
    if (view == null || container == null) {
      return null;
    }
    List<Integer> path = Lists.newArrayList();
    View step = view;
    // Walks upward, inserting each step's index at the front so the list reads from container
    // down: a view that is child 0 of a group that is child 2 of container gives [2, 0], and a
    // view equal to container gives an empty list.
    while (step != container) {
      ViewParent parent = step.getParent();
      // Reaching the top of the hierarchy without meeting container means the view is not inside
      // it.
      if (!(parent instanceof ViewGroup)) {
        return null;
      }
      path.add(0, ((ViewGroup) parent).indexOfChild(step));
      step = (View) parent;
    }
    return path;
  }

  @Nullable
  public static List<Integer> getViewPathIn(@Nullable View view, @Nullable Activity activity) {
    return activity == null ? null : getViewPathIn(view, (ViewGroup) activity.getWindow().getDecorView());
  }

  /**
   * Logs the formatted message when the view is tagged "debug".
   */
  public static void printIfDebugTag(View view, String format, Object... args) {
    // Comparing from the constant keeps an untagged view, whose tag is null, from throwing.
    if (DEBUG_TAG.equals(view.getTag())) {
      TristanLogger.log(getViewName(view) + ": " + StringUtils.strf(format, args));
    }
  }

  /**
   * Posts the runnable to the view's thread (from any thread); cleanupPosts drops it if it has not
   * run yet.
   */
  public static void postOrCleanup(final View view, final Runnable runnable) {
    Set<Runnable> pending;
    // The get and the put must happen under one lock, the synchronized map's own, or two threads
    // could each create a set for the same view and the posts in the lost set would escape
    // cleanupPosts.
    synchronized (posts) {
      pending = posts.get(view);
      if (pending == null) {
        // A copy-on-write set lets cleanupPosts iterate while the view's thread removes entries as
        // posts run.
        pending = new CopyOnWriteArraySet<>();
        posts.put(view, pending);
      }
    }
    final Set<Runnable> viewPosts = pending;
    Runnable post = new Runnable() {
      @Override
      public void run() {
        // The wrapper removes itself before running, so a post that has run is not among those
        // cleanupPosts cancels.
        viewPosts.remove(this);
        runnable.run();
      }
    };
    viewPosts.add(post);
    view.post(post);
  }

  /**
   * Drops the view's posts from postOrCleanup that have not run yet.
   */
  public static void cleanupPosts(View view) {
    // Removing the entry first means posts made for the view afterwards start a fresh set.
    Set<Runnable> pending = posts.remove(view);
    if (pending != null) {
      for (Runnable post : pending) {
        view.removeCallbacks(post);
      }
    }
  }

  /**
   * For example "EXACTLY 300", "AT_MOST 120" or "UNSPECIFIED".
   */
  public static String measureSpecToString(int measureSpec) {
    switch (View.MeasureSpec.getMode(measureSpec)) {
      case View.MeasureSpec.EXACTLY:
        return "EXACTLY " + View.MeasureSpec.getSize(measureSpec);
      case View.MeasureSpec.AT_MOST:
        return "AT_MOST " + View.MeasureSpec.getSize(measureSpec);
      default:
        return "UNSPECIFIED";
    }
  }

  /**
   * Whether the view is in a shown window and it and its parents are visible; optionally also that
   * its window has focus, and that none of it is cut off on screen.
   */
  public static boolean isVisibleToUser(View view, boolean requireWindowFocus, boolean requireFullyVisible) {
    // isShown also checks the visibility of every ancestor.
    if (!view.isAttachedToWindow() || view.getWindowVisibility() != View.VISIBLE || !view.isShown()) {
      return false;
    }
    if (requireWindowFocus && !view.hasWindowFocus()) {
      return false;
    }
    if (requireFullyVisible) {
      Rect visible = new Rect();
      // A view partly off screen or clipped by a parent gives a smaller rect: a 200 px tall view
      // with 50 px cut off has a visible height of 150 and fails; for a fully hidden one
      // getGlobalVisibleRect returns false.
      return view.getGlobalVisibleRect(visible) && visible.width() == view.getWidth() && visible.height() == view.getHeight();
    }
    return true;
  }
}
