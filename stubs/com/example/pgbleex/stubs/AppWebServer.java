package com.example.pgbleex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's web server, which can't be had here: POST login and version (the app's
 * BuildConfig.MYAPPURL) and the multipart POST v2/order (BuildConfig.ORDERURL), answering in the
 * shapes of LoginResponseBean, VersionResponseBean and OrderResponseBean. Login checks the user
 * name and password against stubs/users.properties and issues a token; version answers the latest
 * version kept in stubs/versions.properties; an order with a known token is kept in its own folder
 * (the strokes file and order.properties with the fields and headers).
 *
 * Start by hand: mvn -B -o -q compile exec:java -Dexec.mainClass=com.example.pgbleex.stubs.AppWebServer -Dexec.arguments=8080
 * (keeps orders in target/orders); the app reaches it with the system properties
 * MYAPPURL=http://127.0.0.1:8080/api/app/ and ORDERURL=http://127.0.0.1:8080/api/OrderService.svc/.
 */
public class AppWebServer implements HttpHandler {
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final Properties users = new Properties();
    private final Properties versions = new Properties();
    private final File ordersDir;
    /** Issued token -> user code. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public AppWebServer(File usersFile, File versionsFile, File ordersDir) throws IOException {
        try (InputStream in = new FileInputStream(usersFile)) { users.load(in); }
        try (InputStream in = new FileInputStream(versionsFile)) { versions.load(in); }
        this.ordersDir = ordersDir;
    }

    /** Listens on this machine's loopback address at port (0 takes a free one); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.endsWith("/login")) login(exchange, new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            else if (path.endsWith("/version")) version(exchange, new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            else if (path.endsWith("/v2/order")) order(exchange, body);
            else reply(exchange, 404, answer("404", "No service at " + path, null));
        } catch (RuntimeException e) {
            reply(exchange, 400, answer("400", "Bad request: " + e.getMessage(), null));
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws IOException {
        String id = text(request, "id");
        String[] user = id == null ? null : users.getProperty(id, "").split(",");
        if (user == null || user.length < 2 || !user[0].equals(text(request, "password"))) {
            reply(exchange, 200, answer("401", "Invalid user name or password", null));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user[1]);
        JsonObject data = new JsonObject();
        data.addProperty("userCode", user[1]);
        data.addProperty("token", token);
        reply(exchange, 200, answer("200", null, data));
    }

    private void version(HttpExchange exchange, JsonObject request) throws IOException {
        String packageName = text(request, "packageName");
        String latest = packageName == null ? null : versions.getProperty(packageName);
        if (latest == null) {
            reply(exchange, 200, answer("404", "Unknown package " + packageName, null));
            return;
        }
        // versionCode,versionName,note
        String[] version = latest.split(",", 3);
        int versionCode = Integer.parseInt(version[0].trim());
        JsonObject data = new JsonObject();
        data.addProperty("packageName", packageName);
        data.addProperty("versionName", version[1].trim());
        data.addProperty("versionCode", versionCode);
        data.addProperty("note", version.length > 2 ? version[2].trim() : "");
        data.addProperty("forceUpdate", request.has("versionCode") && request.get("versionCode").getAsInt() < versionCode ? 1 : 0);
        reply(exchange, 200, answer("200", null, data));
    }

    private void order(HttpExchange exchange, byte[] body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        String userCode = token == null ? null : tokens.get(token);
        if (userCode == null) {
            reply(exchange, 401, answer("401", "Missing or unknown token", null));
            return;
        }
        // Multipart parts, read as ISO-8859-1 so the file's bytes come back unchanged.
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, String> fields = new HashMap<>();
        String fileName = null, strokes = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String content = part.substring(split + 4, part.length() - 2);
            Matcher file = FILENAME.matcher(part.substring(0, split));
            if (file.find()) {
                fileName = new File(file.group(1)).getName();
                strokes = content;
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (strokes == null || fileName.isEmpty()) {
            reply(exchange, 400, answer("400", "No strokes file", null));
            return;
        }
        ordersDir.mkdirs();
        File orderDir = Files.createTempDirectory(ordersDir.toPath(), "order-").toFile();
        Files.write(new File(orderDir, fileName).toPath(), strokes.getBytes(StandardCharsets.ISO_8859_1));
        Properties order = new Properties();
        order.putAll(fields);
        order.setProperty("userCode", userCode);
        String appInstanceCode = exchange.getRequestHeaders().getFirst("appInstanceCode");
        if (appInstanceCode != null) order.setProperty("appInstanceCode", appInstanceCode);
        try (OutputStream out = new FileOutputStream(new File(orderDir, "order.properties"))) {
            order.store(out, fileName);
        }
        JsonObject data = new JsonObject();
        data.addProperty("orderCode", orderDir.getName());
        reply(exchange, 200, answer("200", null, data));
    }

    private static String text(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull() ? null : object.get(name).getAsString();
    }

    /** The BaseResponse envelope: status, statusCode, error {code, message} on failure, data on success. */
    private static JsonObject answer(String statusCode, String message, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", data != null ? "success" : "failed");
        answer.addProperty("statusCode", statusCode);
        if (message != null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", statusCode);
            error.addProperty("message", message);
            answer.add("error", error);
        }
        if (data != null) answer.add("data", data);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AppWebServer server = new AppWebServer(new File("stubs/users.properties"),
                new File("stubs/versions.properties"), new File("target/orders"));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App web server stand-in on http://127.0.0.1:" + port + "/ (login, version, v2/order)");
    }
}
