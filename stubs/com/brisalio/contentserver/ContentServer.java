/*
 * Stand-in for the content server (the guide's content host), which cannot be had here. It serves
 * a folder of downloadable content in the app's own format: each file of the pack under
 * /files/<pack path>, as the file records name it (Hosts.address_for_file). The folder stubs/content/
 * holds the files of the harbour tour, which the shipped pack lists (its "bundle" records) but does
 * not hold. It listens on 127.0.0.1, on the port the app's setting names (R.integer.content_server_port).
 */
package com.brisalio.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ContentServer {
    private final File root;
    private final HttpServer server;

    /**
     * @param root the folder served, e.g. stubs/content (its files/ folder holds the pack paths)
     */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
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
