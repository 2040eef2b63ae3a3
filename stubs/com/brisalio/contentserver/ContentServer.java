/*
 * Stand-in for the content server (the guide's content host), which cannot be had here. It serves
 * a folder of downloadable content in the app's own format: each file of the pack under
 * /files/<pack path>, as the file records name it (Hosts.address_for_file). The folder stubs/content/
 * holds the files of the harbour tour, which the shipped pack lists (its "bundle" records) but does
 * not hold. It listens on 127.0.0.1, on the port the app's setting names (R.integer.content_server_port).
 *
 * It also stands in for the payment web site under /payment (R.string.autour_payment_path), as
 * WebIAPState and InAppBrowser use it: the page /payment?product=..&device=.. offers the product at
 * its price (payment/prices.properties in the folder), its pay link /payment/pay records the
 * purchase for the device and sends the page to /close, and /payment/state?device=.. answers
 * {"purchased":[ids],"prices":{id:price}}. Purchases are kept while the server runs.
 */
package com.brisalio.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ContentServer {
    private final File root;
    private final HttpServer server;
    private final Properties prices = new Properties();
    /** Device id to the products it bought. */
    private final Map<String, Set<String>> purchases = new HashMap<>();

    /**
     * @param root the folder served, e.g. stubs/content (its files/ folder holds the pack paths)
     */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serve);
        File priceList = new File(this.root, "payment/prices.properties");
        if (priceList.isFile()) {
            try (Reader in = Files.newBufferedReader(priceList.toPath(), StandardCharsets.UTF_8)) {
                prices.load(in);
            }
        }
        server.createContext("/payment", this::payment);
        server.createContext("/close", exchange -> answer(exchange, 200, "text/html; charset=utf-8",
                "<html><head><title>Done</title></head><body><p>You can go back to the guide.</p></body></html>"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void payment(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String device = query.getOrDefault("device", "");
        String product = query.getOrDefault("product", "");
        String price = prices.getProperty(product);
        if (path.equals("/payment/state")) {
            StringBuilder json = new StringBuilder("{\"purchased\":[");
            String separator = "";
            synchronized (purchases) {
                for (String id : purchases.getOrDefault(device, new TreeSet<String>())) {
                    json.append(separator).append(quote(id));
                    separator = ",";
                }
            }
            json.append("],\"prices\":{");
            separator = "";
            for (String id : new TreeSet<>(prices.stringPropertyNames())) {
                json.append(separator).append(quote(id)).append(':').append(quote(prices.getProperty(id)));
                separator = ",";
            }
            answer(exchange, 200, "application/json; charset=utf-8", json.append("}}").toString());
        } else if (price == null || device.isEmpty() || !(path.equals("/payment") || path.equals("/payment/pay"))) {
            answer(exchange, 404, "text/plain; charset=utf-8", "No such product");
        } else if (path.equals("/payment/pay")) {
            synchronized (purchases) {
                purchases.computeIfAbsent(device, d -> new LinkedHashSet<String>()).add(product);
            }
            exchange.getResponseHeaders().set("Location", "/close");
            exchange.sendResponseHeaders(303, -1);
            exchange.close();
        } else {
            String pay = "/payment/pay?product=" + URLEncoder.encode(product, "UTF-8") + "&amp;device=" + URLEncoder.encode(device, "UTF-8");
            answer(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Purchase</title></head><body><h1>" + product
                    + "</h1><p>" + price + "</p><a id=\"pay\" href=\"" + pay + "\">Pay " + price + "</a> <a href=\"/close\">Cancel</a></body></html>");
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            File file = new File(root, uri.getPath()).getCanonicalFile();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!head && !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, head ? -1 : file.length());
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }
}
