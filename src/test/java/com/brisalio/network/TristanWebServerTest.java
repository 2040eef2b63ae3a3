/*
 * Runs TristanWebServer on a free local port and sends it real HTTP requests through
 * HttpURLConnection. Delegates are chosen by the path's first segment or by a URI regular
 * expression; the ones set up here echo what they received, so each answer shows which route was
 * taken. Paths under files go to FileRequestServerDelegate, which serves from the Datastore.
 */
package com.brisalio.network;

import static org.junit.Assert.assertEquals;

import com.brisalio.autour.db.Datastore;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TristanWebServerTest {

    private TristanWebServer server;
    private int port;

    @Before
    public void setUp() throws IOException {
        // Binding port 0 lets the system pick a free port, which is released again so the server
        // can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new TristanWebServer(port);
        server.addDelegateWithPathPattern("static", request -> text("static " + request.method + " " + request.path));
        server.addDelegateWithURIPattern("^/saveimage", request -> text("saved " + new String(request.body, StandardCharsets.UTF_8)));
        server.addDelegateWithPathPattern("files", new FileRequestServerDelegate());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void routesByFirstSegmentThenByUriPatternElse404() throws IOException {
        // The path reaches the delegate decoded, with %20 turned back into a space.
        assertEquals("200 static GET /static/html/a b.html", request("GET", "/static/html/a%20b.html", null));
        // A GET has no body, so the delegate echoes nothing after saved.
        assertEquals("200 saved ", request("GET", "/saveimage?stop=3", null));
        // The segment statics is not static, so the path pattern does not match; the URI pattern
        // is anchored at the start, so /x/saveimage fails it too.
        assertEquals(404, Integer.parseInt(request("GET", "/statics/a.html", null).substring(0, 3)));
        assertEquals(404, Integer.parseInt(request("GET", "/x/saveimage", null).substring(0, 3)));
    }

    @Test
    public void postBodyReachesTheDelegate() throws IOException {
        assertEquals("200 saved image bytes", request("POST", "/saveimage", "image bytes"));
    }

    @Test
    public void servesTheDatastoresFilesByTheirPackPath() throws IOException {
        // The Datastore must be loaded before the files delegate can find anything; the served
        // page is compared with the asset at pack/html/about.html.
        Datastore.load(RuntimeEnvironment.getApplication());
        byte[] page = ByteStreams.toByteArray(RuntimeEnvironment.getApplication().getAssets().open("pack/html/about.html"));

        assertEquals("200 " + new String(page, StandardCharsets.UTF_8), request("GET", "/files/html/about.html", null));
        assertEquals(404, Integer.parseInt(request("GET", "/files/html/nothing.html", null).substring(0, 3)));
    }

    private static TristanWebServer.Response text(String body) {
        return new TristanWebServer.Response(200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** "status body" */
    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // A status of 400 or above puts the body on the error stream, which is where the 404
        // bodies are read from.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until read returns -1; the result is the status, a space and the body decoded as
        // UTF-8.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            read.write(buffer, 0, n);
        }
        return status + " " + read.toString("UTF-8");
    }
}
