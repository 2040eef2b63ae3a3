/*
 * Forwards named analytics events to a Mixpanel instance obtained in the constructor. A STARTED
 * event is cached by name and starts Mixpanel's timer for that name. The matching ENDED event
 * sends the cached event's parameters and clears the entry. INSTANT events are sent at once unless
 * they are flagged errors. endSession resets the Mixpanel instance and flush pushes queued data;
 * the other Sink methods do nothing or return false.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

public class MixpanelSink implements  TristanLogger.Sink {
  private final String apiKey;
  private MixpanelAPI mixpanel;
  /**
   * Keyed by event name, so a second STARTED with the same name replaces the earlier cached event;
   * an entry lives until an ENDED with that name arrives.
   */
  private Map<String, TristanLogger.Event> cachedTimedEvents = new HashMap<>();

  public MixpanelSink(Context context, @Nullable String mixpanelApiKey) {
    // Throws NullPointerException on a null key before any Mixpanel instance is requested.
    apiKey = Preconditions.checkNotNull(mixpanelApiKey, "Missing Mixpanel API key.");
    mixpanel = MixpanelAPI.getInstance(context, mixpanelApiKey, false);
    Log.d("MixpanelSink", "MIXPANEL ENABLED");
    Log.d("MixpanelSink", "DISTINCT ID IS '" + mixpanel.getDistinctId() + "'");
  }

  @Override
  public boolean log(TristanLogger.Event event) {
    // Nameless events return false; every named event returns true, even when nothing is sent (an
    // ENDED with no start, or a skipped error event).
    if (event.getName() == null) {
      return false;
    }

    Log.d("MixpanelSink", "MIXPANEL GOT EVENT - N:" + event.getName());
    switch (event.getTiming()) {
      case STARTED:
        cachedTimedEvents.put(event.getName(), event);
        mixpanel.timeEvent(event.getName());
        Log.d("MixpanelSink", "MIXPANEL STARTED TIMING EVENT - N:" + event.getName() + ", P:" + event.getParameters() + ", DISTINCT ID:" + mixpanel.getDistinctId());
        break;
      case ENDED: {
        TristanLogger.Event cachedEvent = cachedTimedEvents.get(event.getName());
        // An ENDED event with no cached start is dropped silently.
        if (cachedEvent != null) {
          Log.d("MixpanelSink", "MIXPANEL SENDING ENDED EVENT - N:" + event.getName() + ", P:" + event.getParameters() + ", DISTINCT ID:" + mixpanel.getDistinctId());
          // The parameters come from the cached STARTED event, not from the ENDED one; Mixpanel
          // adds the time elapsed since timeEvent to this track call.
          mixpanel.track(event.getName(), new JSONObject(cachedEvent.getParameters()));
          cachedTimedEvents.remove(event.getName());
        }
      }
      break;
      case INSTANT:
        // skip error events
        if (!(event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError())) {
          Log.d("MixpanelSink", "MIXPANEL SENDING INSTANT EVENT - N:" + event.getName() + ", P:" + event.getParameters() + ", DISTINCT ID:" + mixpanel.getDistinctId());
          mixpanel.track(event.getName(), new JSONObject(event.getParameters()));
        }
        break;
    }

    return true;
  }

  @Override
  public boolean log(String message) {
    return false;
  }

  @Override
  public void set(String key, String value) {
  }

  @Override
  public void set(String key, int num) {
  }

  @Override
  public void set(String key, boolean bool) {
  }

  @Override
  public void startSession() {
  }

  @Override
  public void onStartActivity(Activity activity) {

  }

  @Override
  public void onEndActivity(Activity activity) {

  }

  @Override
  public boolean log(Throwable exception, @Nullable String userMessage, boolean isAutourBug) {
    return false;
  }

  @Override
  public void endSession() {
    Log.d("MixpanelSink", "MIXPANEL RESET");
    mixpanel.reset();
  }

  @Override
  public String getMixpanelDistinctId() {
    // String.valueOf yields the text "null" rather than a null reference if Mixpanel has no
    // distinct id.
    return String.valueOf(mixpanel.getDistinctId());
  }

  @Override
  public void flush() {
    mixpanel.flush();
  }
}
