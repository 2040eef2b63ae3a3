/*
 * One static helper; the view serves only as the source of the announcement.
 */
package com.brisalio.util;

import android.view.View;

/**
 * Accessibility helpers.
 */
public class Accessibility {
  /**
   * Has an accessibility service (a screen reader) speak the text, when one is on.
   */
  public static void makeAnnouncement(View view, CharSequence text) {
    view.announceForAccessibility(text);
  }
}
