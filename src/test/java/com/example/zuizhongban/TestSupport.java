package com.example.zuizhongban;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server (stubs/server) once on a free port and lets the main looper run. */
public final class TestSupport {

    private static String origin;

    private TestSupport() {
    }

    /** Starts the server if needed and points zuizhongban.server at it; call before the app starts. */
    public static synchronized String startServer() throws Exception {
        if (origin == null) {
            HttpServer server = (HttpServer) Class.forName("StubServer").getMethod("start", int.class).invoke(null, 0);
            origin = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("zuizhongban.server", origin);
        return origin;
    }

    /** Runs the main looper (and real time, for network threads) until the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
