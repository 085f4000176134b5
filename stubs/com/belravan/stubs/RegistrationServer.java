package com.belravan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the pen maker's smartpen registration server, which RegistrationTask posts the
 * registration form to (url-encoded: appId, penSerial, edition, firstName, lastName, email, locale,
 * country, optIn). It keeps each registration by pen serial and answers SUCCESS for a new pen,
 * DUPLICATE_REGISTRATION_FOUND for a pen already registered, and INVALID_PEN_SERIAL or
 * INVALID_EMAIL for a form it refuses. It listens on this machine only; point the app at it with
 * the system property belravan.registration.url set to getUrl().
 */
public class RegistrationServer {

    private final HttpServer server;
    private final Map<Long, Map<String, String>> registrations = new ConcurrentHashMap<>();

    /**
     * Port 0 picks a free port.
     */
    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/registration", this::handle);
    }

    public RegistrationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/registration";
    }

    /**
     * The form kept for a pen serial, or null.
     */
    public Map<String, String> getRegistration(long penSerial) {
        return registrations.get(penSerial);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String register(Map<String, String> form) {
        long serial;
        try {
            serial = Long.parseLong(form.getOrDefault("penSerial", ""));
        } catch (NumberFormatException e) {
            serial = 0;
        }
        if (serial <= 0) {
            return "INVALID_PEN_SERIAL";
        }
        if (!form.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "INVALID_EMAIL";
        }
        return registrations.putIfAbsent(serial, form) == null ? "SUCCESS" : "DUPLICATE_REGISTRATION_FOUND";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "METHOD_NOT_ALLOWED";
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                reply = register(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        byte[] bytes = ("status: " + reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server on the port given (default 8087) until the process ends.
     */
    public static void main(String[] args) throws IOException {
        RegistrationServer server = new RegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8087).start();
        System.out.println("registration server at " + server.getUrl());
    }
}
