/*
 * STAND-IN for the update web server (updates.example), which is not here. It serves
 * /apk/androidversion.json built from the version a test gives it, and /apk/app.apk, on
 * 127.0.0.1:80; the test JVM's hosts file (src/test/hosts) points updates.example at it.
 */
package com.welrorel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    private final String mVersionJson;
    private final byte[] mApk;
    private HttpServer mServer;

    public UpdateServer(int versionCode, String versionName) {
        mVersionJson = "[{\"versionCode\":\"" + versionCode + "\",\"versionName\":\"" + versionName + "\"}]";
        mApk = ("WelroRel " + versionName + " package\n").repeat(100).getBytes(StandardCharsets.UTF_8);
    }

    public byte[] apk() {
        return mApk;
    }

    public UpdateServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/apk/androidversion.json",
                exchange -> respond(exchange, mVersionJson.getBytes(StandardCharsets.UTF_8)));
        mServer.createContext("/apk/app.apk", exchange -> respond(exchange, mApk));
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
