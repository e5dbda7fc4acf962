package com.cydevia.lagusetiaband;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file server on this machine for the tests: it serves the bytes given for each path with
 * their content type, slowly when told to, and keeps the Accept header of each request.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /** Milliseconds to wait before each 1 KiB that is sent. */
    volatile int delayPerKilobyte;

    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            Object[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) file[1];
            exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < body.length; at += 1024) {
                    if (delayPerKilobyte > 0) Thread.sleep(delayPerKilobyte);
                    out.write(body, at, Math.min(1024, body.length - at));
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    TestServer serve(String path, String contentType, byte[] body) {
        files.put(path, new Object[]{contentType, body});
        return this;
    }

    /** The bytes of one of the app's assets, to serve as a file on the web. */
    static byte[] asset(String name) throws IOException {
        try (InputStream in = AndromoApplication.getAppContext().getAssets().open("Audio496048/playlist_931152_804629_496048/" + name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
