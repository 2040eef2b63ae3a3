/*
 * The bridge's storage: direct SharedPreferences access, plus string reads and writes that take
 * the key as their last argument.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.SharedPreferences;

/**
 * The values local web pages keep through the JavaScript bridge (Preferences proxy; the value or
 * default comes first, the page's key last).
 */
public interface WebPreferences {
    SharedPreferences get();

    String get(String defaultValue, String key);

    void set(String value, String key);
}
