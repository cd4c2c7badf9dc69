package com.garveria.zueiras;

import android.os.Looper;

import com.garveria.zueiras.stubserver.ApiServer;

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

    /** Idles until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }
}
