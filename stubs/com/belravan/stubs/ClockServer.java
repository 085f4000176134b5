package com.belravan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the pen maker's web server that PenClockSyncTask posts to
 * (/info/pen_internet_connectivity.txt) to learn the time: it answers with a small text file and
 * the server's current time in the Date header, which is all the task reads. It listens on this
 * machine only; point the SDK at it with the system property belravan.clocksync.url set to getUrl().
 */
public class ClockServer {

    private final HttpServer server;

    /**
     * Port 0 picks a free port.
     */
    public ClockServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/info/pen_internet_connectivity.txt", this::handle);
    }

    public ClockServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort()
                + "/info/pen_internet_connectivity.txt";
    }

    private void handle(HttpExchange exchange) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        byte[] bytes = "connected\n".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Date", format.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the server on the port given (default 8088) until the process ends.
     */
    public static void main(String[] args) throws IOException {
        ClockServer server = new ClockServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088).start();
        System.out.println("clock server at " + server.getUrl());
    }
}
