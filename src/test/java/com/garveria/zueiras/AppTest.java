package com.garveria.zueiras;

import android.os.Looper;

import com.garveria.zueiras.stubserver.ApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the API server stand-in, started once, and waiting on the main looper. */
public final class AppTest {

    private static ApiServer server;

    private AppTest() {
    }

    /** Starts the server stand-in once per run and points the app's API URL at it. */
    public static synchronized ApiServer startServer() throws Exception {
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("zueiras.api.url", server.baseUrl());
        }
        return server;
    }

    /** Runs what is due on the main looper and gives background work (network, Glide) a moment. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Idles for the given real time, so that late answers are handled too. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    /** Runs the action with the app's API URL at a local port where nothing listens. */
    public static void offline(Runnable action) throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String api = System.getProperty("zueiras.api.url");
        System.setProperty("zueiras.api.url", "http://127.0.0.1:" + port + "/api/");
        try {
            action.run();
        } finally {
            System.setProperty("zueiras.api.url", api);
        }
    }

    /**
     * Runs the action with the app's API URL at a local probe that answers every request with the
     * status and body (none when null); returns how many requests it got.
     */
    public static int answering(int status, String body, Runnable action) throws IOException {
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger requests = new AtomicInteger();
        probe.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        probe.start();
        String api = System.getProperty("zueiras.api.url");
        System.setProperty("zueiras.api.url", "http://127.0.0.1:" + probe.getAddress().getPort() + "/api/");
        try {
            action.run();
            return requests.get();
        } finally {
            System.setProperty("zueiras.api.url", api);
            probe.stop(0);
        }
    }

    /** Idles until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }
}
