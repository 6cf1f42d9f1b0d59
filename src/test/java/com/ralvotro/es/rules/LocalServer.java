/*
 * Starts an HTTP server on the loopback address with one handler for every path, builds its base
 * URL, and sends a whole byte body with a status.
 */
package com.ralvotro.es.rules;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 (a free port) for the tests of the app's HTTP code. */
final class LocalServer {
    static HttpServer start(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which base reads back after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // The body length becomes a fixed Content-Length, and closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
