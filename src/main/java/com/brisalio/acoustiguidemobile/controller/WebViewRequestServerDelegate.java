/*
 * Handles a stop's local web server requests. An empty body is answered with 400. Otherwise the
 * bytes go to the current scrapbook's savePhoto, and the answer names the saved file, or is a 500
 * if saving throws IOException.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.network.TristanWebServer;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Receives the photo a stop's page posts (the JPEG bytes as the request body) and saves it in the
 * scrapbook, where the page's "share" message finds it. Answers {"saved":"&lt;file name&gt;"}.
 */
public class WebViewRequestServerDelegate implements TristanWebServer.Delegate {

    /**
     * Used only in the log lines.
     */
    private final long stopUid;

    public WebViewRequestServerDelegate(long stopUid) {
        this.stopUid = stopUid;
    }

    @Override
    public TristanWebServer.Response handle(TristanWebServer.Request request) {
        // Rejected before the scrapbook is touched.
        if (request.body.length == 0) {
            return json(400, "{\"error\":\"no image\"}");
        }
        try {
            File photo = AMScrapbook.currentScrapbook().savePhoto(request.body);
            TristanLogger.log("WebViewRequestServerDelegate - photo of stop " + stopUid + " saved as " + photo.getName());
            return json(200, "{\"saved\":\"" + photo.getName() + "\"}");
        } catch (IOException e) {
            TristanLogger.error(e, "WebViewRequestServerDelegate - photo of stop " + stopUid + " not saved");
            return json(500, "{\"error\":\"not saved\"}");
        }
    }

    private static TristanWebServer.Response json(int status, String body) {
        // Every answer is JSON encoded as UTF-8 with the given status.
        return new TristanWebServer.Response(status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
