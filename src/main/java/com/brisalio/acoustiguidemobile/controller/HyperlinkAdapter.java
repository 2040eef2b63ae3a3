/*
 * Each clicked link is resolved through AutourApp.getStopsForUri. A match opens a stop through
 * HomeActivity; anything else goes to AutourApp.launchUri, both from the context given at
 * construction.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.view.View;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.RichTextUtil;

import java.util.List;

/**
 * Opens the links of a stop's texts: a link to a stop of the guide (x-autour-...://stop/... or
 * ://stop-code/...) opens that stop, a web link the in-app browser.
 */
public class HyperlinkAdapter implements RichTextUtil.HyperlinkClickListener {
    private final Context context;

    public HyperlinkAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onHyperlinkClicked(View widget, String url) {
        List<Stop> stops = AutourApp.getStopsForUri(url);
        // When a uri names several stops, only the first one in the returned list is opened.
        if (!stops.isEmpty()) {
            HomeActivity.goToStop(context, stops.get(0).uid, null);
        } else {
            AutourApp.launchUri(context, url);
        }
    }
}
