// Stand-in for the app's web service (not served here): a small HTTPS server on this machine working on its own files.
package com.calmenia.mbc.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves https://localhost:8443/. A path in {@link #ENDPOINTS} is answered by its endpoint (the
 * PHP-like calls); any other GET returns the file at that path under the data folder, or 404.
 * The key is stubs/server/localhost.p12 (self-signed, SAN localhost and 127.0.0.1), which the
 * test JVM also trusts (surefire's argLine).
 */
public final class WebServiceStandIn {
    public static final int PORT = 8443;
    static final String KEYSTORE_PASSWORD = "standin";

    /** A PHP-like endpoint: gets the URL-decoded query parameters and the exchange, returns the text reply. */
    public interface Endpoint {
        String answer(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException;
    }

    /** Path -> endpoint. */
    public static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();

    /** The licence requests refused, as "path {sorted parameters}", for tests to see what was asked. */
    public static final List<String> REFUSED = Collections.synchronizedList(new ArrayList<>());

    static {
        ENDPOINTS.put("/all_users.php", WebServiceStandIn::allUsers);
        ENDPOINTS.put("/shared_objects.php", WebServiceStandIn::sharedObjects);
        ENDPOINTS.put("/reset_shared_objects.php", WebServiceStandIn::resetSharedObjects);
        // Licence server: activation codes are always refused; each refused request is kept in REFUSED.
        Endpoint refuse = (server, params, exchange) -> {
            REFUSED.add(exchange.getRequestURI().getPath() + " " + new TreeMap<>(params));
            return "KO";
        };
        ENDPOINTS.put("/activation/create.php", refuse);
        ENDPOINTS.put("/activation/send.php", refuse);
        ENDPOINTS.put("/activation/check.php", refuse);
        ENDPOINTS.put("/share_collection.php", WebServiceStandIn::shareCollection);
        ENDPOINTS.put("/upload_catalog.php", WebServiceStandIn::uploadCatalog);
        ENDPOINTS.put("/add_catalog.php", WebServiceStandIn::addCatalog);
        ENDPOINTS.put("/upload_avatar.php", WebServiceStandIn::uploadAvatar);
    }

    private static WebServiceStandIn running;

    private final HttpsServer server;
    private volatile File dataDir;

    private WebServiceStandIn(File dataDir) throws Exception {
        this.dataDir = dataDir;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/server/localhost.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on port 8443, or, when it runs already, points it at this data folder. */
    public static synchronized WebServiceStandIn start(File dataDir) throws Exception {
        dataDir.mkdirs();
        // Another test JVM may hold the port for a while: wait for it (up to ten minutes).
        for (int tries = 0; running == null; tries++) {
            try {
                running = new WebServiceStandIn(dataDir);
            } catch (java.net.BindException e) {
                if (tries > 600) throw e;
                Thread.sleep(1000);
            }
        }
        running.dataDir = dataDir;
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    public File getDataDir() {
        return dataDir;
    }

    /** The URL of a path under the root, as this request reached the server. */
    public static String urlOf(HttpExchange exchange, String path) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "https://" + (host != null ? host : "localhost:" + PORT) + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Endpoint endpoint = ENDPOINTS.get(path);
            if (endpoint != null) {
                byte[] reply = endpoint.answer(this, params(exchange.getRequestURI().getRawQuery()), exchange)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                send(exchange, 200, reply);
                return;
            }
            File file = new File(dataDir, path).getCanonicalFile();
            boolean inside = file.toPath().startsWith(dataDir.getCanonicalFile().toPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * all_users.php?product=CODE: the URL of all_users/CODE.zip (its root holds CODE.xml, the
     * all-users data). When users share with the service (shared/CODE/), or the data folder holds
     * no such zip yet, it is first made anew from their shares (none gives an empty data set).
     */
    private static String allUsers(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException {
        String product = params.getOrDefault("product", "");
        if (!product.matches("[A-Za-z0-9_-]+")) return "KO";
        String path = "/all_users/" + product + ".zip";
        if (new File(server.dataDir, "shared/" + product).isDirectory() || !new File(server.dataDir, path).isFile())
            AllUsersData.build(server.dataDir, product, urlOf(exchange, "/"));
        return urlOf(exchange, path);
    }

    /**
     * POST share_collection.php?email=..&pseudo=..&product=CODE with a collection archive as the
     * body: stores it as shared/CODE/EMAIL.zip, replacing the user's previous one. OK, or KO.
     */
    private static String shareCollection(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException {
        String product = params.getOrDefault("product", "");
        String email = params.getOrDefault("email", "");
        if (!"POST".equals(exchange.getRequestMethod()) || !product.matches("[A-Za-z0-9_-]+") || !email.matches("[\\w.+-]+@[\\w.-]+"))
            return "KO";
        byte[] archive = exchange.getRequestBody().readAllBytes();
        if (archive.length == 0) return "KO";
        File file = new File(server.dataDir, "shared/" + product + "/" + email + ".zip");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), archive);
        return "OK";
    }

    /**
     * upload_catalog.php: a multipart POST of one file (field uploadedfile); stores its bytes as
     * cloud/NAME, NAME being the base name of the part's filename, and answers OK.
     */
    private static String uploadCatalog(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return "KO";
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String end = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).trim();
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", name);
        int stop = text.lastIndexOf(end);
        if (name < 0 || start < 0 || stop < start) return "KO";
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10)).replaceAll(".*[/\\\\]", "");
        File cloud = new File(server.dataDir, "cloud");
        cloud.mkdirs();
        Files.write(new File(cloud, fileName).toPath(), java.util.Arrays.copyOfRange(body, start + 4, stop));
        return "OK";
    }

    /**
     * add_catalog.php?product=CODE&name=...&excel_filename=...: registers a published catalog as
     * one line (its query) of cloud/CODE.txt, the list the app reads; it replaces the line of the
     * same excel_filename.
     */
    private static synchronized String addCatalog(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException {
        String product = params.getOrDefault("product", "");
        if (!product.matches("[A-Za-z0-9_-]+")) return "KO";
        File list = new File(server.dataDir, "cloud/" + product + ".txt");
        list.getParentFile().mkdirs();
        List<String> lines = new ArrayList<>();
        if (list.isFile())
            for (String line : Files.readAllLines(list.toPath()))
                if (!params(line).getOrDefault("excel_filename", "").equals(params.get("excel_filename")))
                    lines.add(line);
        lines.add(exchange.getRequestURI().getRawQuery());
        Files.write(list.toPath(), lines);
        return "OK";
    }

    /** Starts the server on the data folder given (default target/webservice) and runs until stopped. */
    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "target/webservice").getAbsoluteFile();
        start(dataDir);
        System.out.println("Web service stand-in: https://localhost:" + PORT + "/ serving " + dataDir);
        Thread.currentThread().join();
    }

    /**
     * upload_avatar.php?email=EMAIL, the JPEG as the POST body: keeps it as avatars/EMAIL.jpg,
     * served by GET from then on. OK, or KO for a bad email or an empty body.
     */
    private static String uploadAvatar(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException {
        String email = params.getOrDefault("email", "");
        byte[] picture = exchange.getRequestBody().readAllBytes();
        if (!email.matches("[\\w.+-]+@[\\w.-]+") || picture.length == 0) return "KO";
        File file = new File(server.dataDir, "avatars/" + email + ".jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), picture);
        return "OK";
    }

    /** shared_objects.php?email=EMAIL&collection=CODE: who matches the user's shared lists, as XML (AllUsersData.matches). */
    private static String sharedObjects(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) throws IOException {
        String product = params.getOrDefault("collection", "");
        if (!product.matches("[A-Za-z0-9_-]+")) return "KO";
        return AllUsersData.matches(server.dataDir, product, params.getOrDefault("email", ""));
    }

    /** reset_shared_objects.php?email=EMAIL&product=CODE: withdraws the user's share (shared/CODE/EMAIL.zip). OK, or KO. */
    private static String resetSharedObjects(WebServiceStandIn server, Map<String, String> params, HttpExchange exchange) {
        String product = params.getOrDefault("product", "");
        String email = params.getOrDefault("email", "");
        if (!product.matches("[A-Za-z0-9_-]+") || !email.matches("[\\w.+-]+@[\\w.-]+")) return "KO";
        File share = new File(server.dataDir, "shared/" + product + "/" + email + ".zip");
        return !share.exists() || share.delete() ? "OK" : "KO";
    }
}
