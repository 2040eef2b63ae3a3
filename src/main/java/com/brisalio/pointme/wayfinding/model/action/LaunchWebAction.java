/*
 * Carries the page addresses to open; an omitted "urls" leaves an empty list rather than null.
 */
package com.brisalio.pointme.wayfinding.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens one page per address: {"type": "web", "urls": ["https://..."]}.
 */
public class LaunchWebAction extends Action {
    @JsonProperty
    private List<String> urls = new ArrayList<>();

    public List<String> getUrls() {
        return urls;
    }
}
