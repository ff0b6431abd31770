/*
 * Runs a JDK HttpServer on the loopback address; tests add handlers with serve and point clients
 * at them with url. Each response declares the full body length up front, and slow responses then
 * send the body out in pieces.
 */
package com.obritra.mp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server for tests: serves fixed bodies by path, and /slow/ paths a little at a
 * time.
 */
class HttpHost implements AutoCloseable {
    final HttpServer server;

    HttpHost() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the one actually bound.
        this(0);
    }

    /** On the stand-in host's port (8765), which the app's resources name. */
    HttpHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    HttpHost serve(String path, String type, byte[] body) {
        return serve(path, type, body, path.startsWith("/slow/"));
    }

    /** Serves the body a little at a time when slowly. */
    HttpHost serve(String path, String type, byte[] body, boolean slowly) {
        try {
            // createContext rejects a path that is already taken, so the old handler is removed
            // first; removeContext throws when there is none, which is ignored.
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // nothing served there yet
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slowly) {
                    // Each chunk is 65536 bytes, followed by a flush and a 100 ms pause: a
                    // 3000000-byte body goes out in 46 chunks over about 4.6 s.
                    for (int i = 0; i < body.length; i += 65536) {
                        out.write(body, i, Math.min(65536, body.length - i));
                        out.flush();
                        Thread.sleep(100);
                    }
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
