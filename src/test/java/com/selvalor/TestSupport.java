/*
 * Gives the Robolectric tests three helpers. A polling wait advances the paused main looper while
 * real background threads work. A Promise records what a React method settled with. A small local
 * HTTP server's length, range and throttling behaviour is steered by the path and query in the
 * URL. The server also keeps every Range header it answered, so a test can check how a download
 * was split and where it resumed.
 */
package com.selvalor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Time, an HTTP server on 127.0.0.1, and JS's side of a call. */
public final class TestSupport {

    /** Runs the main looper in 10 ms steps of fake time, with real time for the player's and downloads' threads. */
    public static void await(BooleanSupplier done, long timeoutMs) {
        // The deadline is in wall-clock time, while each step also advances Robolectric's fake
        // clock by 10 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that is already true
            // never fails.
            if (System.currentTimeMillis() > deadline) fail("timed out");
            idle(10);
            // The 1 ms real sleep gives the other threads time to make progress between looper
            // steps.
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A promise that keeps what JS would receive. */
    public static final class Result implements Promise {
        /**
         * Volatile because the promise may be settled on a different thread from the one that
         * reads it.
         */
        public volatile Object value;
        public volatile String code;

        @Override public void resolve(Object value) { this.value = value; }

        /**
         * Only the code is kept and the message is dropped; value stays null after a rejection.
         */
        @Override public void reject(String code, String message) { this.code = code; }
    }

    /**
     * Serves body at /file (HEAD gives its length, GET honours Range unless ?norange), at /stream
     * with no length (?slow throttles either), and 404 elsewhere. Keeps each Range header it was
     * asked for.
     */
    public static final class Server {
        final HttpServer http;
        public final List<String> ranges = new CopyOnWriteArrayList<>();
        final byte[] body;

        public Server(byte[] body) throws IOException {
            this.body = body;
            // Port 0 lets the system pick a free port, and url() reads back the one it chose.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            // A cached pool serves requests concurrently, so parallel range requests are not
            // handled one after another.
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        private void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            boolean head = ex.getRequestMethod().equals("HEAD");
            String query = ex.getRequestURI().getQuery();
            if (path.equals("/stream")) {
                // In sendResponseHeaders, length 0 means a chunked body with no Content-Length,
                // and -1 means no body, which a HEAD reply needs.
                ex.sendResponseHeaders(200, head ? -1 : 0);
                if (!head) write(ex, 0, body.length, "slow".equals(query));
            } else if (path.equals("/file")) {
                String range = ex.getRequestHeaders().getFirst("Range");
                if (head) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    ex.sendResponseHeaders(200, -1);
                } else if (range != null && !"norange".equals(query)) {
                    ranges.add(range);
                    // Expects the form bytes=start-end with both ends given; for bytes=0-65535 it
                    // replies 206 with 65536 bytes starting at offset 0.
                    String[] r = range.substring("bytes=".length()).split("-");
                    int start = Integer.parseInt(r[0]), end = Integer.parseInt(r[1]);
                    ex.sendResponseHeaders(206, end - start + 1);
                    write(ex, start, end + 1, "slow".equals(query));
                } else {
                    // With no Range header, or with ?norange, the whole body is sent with status
                    // 200 even when a range was requested.
                    ex.sendResponseHeaders(200, body.length);
                    write(ex, 0, body.length, false);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        }

        private void write(HttpExchange ex, int from, int to, boolean slow) throws IOException {
            try (OutputStream out = ex.getResponseBody()) {
                // Writes 4096 bytes at a time. With slow, each write is followed by 60 ms, so the
                // full 512 KiB body takes 128 writes, about 7.7 s, and a 65536-byte range takes
                // about 1 s.
                for (int i = from; i < to; i += 4096) {
                    out.write(body, i, Math.min(4096, to - i));
                    out.flush();
                    if (slow) Thread.sleep(60);
                }
            } catch (InterruptedException e) {
                // An interrupt is rethrown as an IOException so that it fits the handler's
                // signature.
                throw new IOException(e);
            }
        }

        public void stop() {
            http.stop(0);
        }
    }
}
