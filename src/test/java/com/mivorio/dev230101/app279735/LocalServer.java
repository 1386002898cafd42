package com.mivorio.dev230101.app279735;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers with a status, a content type and
 * a body. A body can be held back after its first half until release is called.
 */
final class LocalServer {
    final HttpServer server;
    final CountDownLatch release = new CountDownLatch(1);

    LocalServer() throws IOException {
        // Port 0 takes any free port, so url reads the real port back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer serve(String path, int status, String contentType, byte[] body, boolean holdBack) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared before any bytes go out, so a held-back body still
            // announces its whole size.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With holdBack, a 2048-byte body sends 1024 bytes, then waits on release before
                // sending the other 1024.
                int half = holdBack ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (holdBack) {
                    release.await();
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    void stop() {
        // Release comes before stop, so a handler still holding back its body can finish.
        release.countDown();
        server.stop(0);
    }
}
