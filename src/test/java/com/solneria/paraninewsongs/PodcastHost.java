package com.solneria.paraninewsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The podcast host for the tests: serves the feed, audio files and live-stream status page under
 * stubs/host on this machine's loopback, at the port the track arrays name.
 */
final class PodcastHost {
    static final int PORT = 18628;
    private static HttpServer server;

    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            // Another Robolectric sandbox of this test run serves it already.
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File("stubs/host", exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "audio/wav");
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static String url(String path) {
        return "http://localhost:" + PORT + "/" + path;
    }
}
