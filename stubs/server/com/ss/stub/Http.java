// Small request/response helpers shared by the stand-in services of StubServer.
package com.ss.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Http {
    private Http() {
    }

    /** Decoded query parameters, and for a POST its form body too; the first value of a repeated name wins. */
    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), m);
        if ("POST".equals(ex.getRequestMethod())) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void parse(String raw, Map<String, String> m) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The named number, or null when absent or empty; a malformed one is a bad request. */
    static Long number(Map<String, String> q, String name) {
        String v = q.get(name);
        return v == null || v.isEmpty() ? null : Long.valueOf(v.trim());
    }

    static int number(Map<String, String> q, String name, int def) {
        Long v = number(q, name);
        return v == null ? def : v.intValue();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", ("not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
    }

    /** For error paths: sends a text answer unless a response was already started. */
    static void sendQuietly(HttpExchange ex, int status, String text) {
        try {
            if (ex.getResponseCode() == -1) {
                send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the client has gone
        }
    }
}
