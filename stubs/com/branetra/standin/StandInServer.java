/*
 * Stand-in for all of the app's outside servers, on this machine only: one HTTP server on
 * 127.0.0.1:18080 (system property standin.port) with the path prefixes
 *   /s3/      static news JSON host (CommonUriUtils.getS3ServerURI)          -> FileHandler
 *   /nc2/     NC2 / Newscloud API (CommonUriUtils.getNewscloudServerUri)      -> Nc2Handler
 *   /c1/      C1 metering / entitlement service and its offer page             -> C1Handler
 *   /evolver/ Evolver login API and its login page                             -> EvolverHandler
 *   /plista/  Plista recommendations                                          -> PlistaHandler
 *   /web/     plain web pages (help, abo service, rain radar, e-paper store)   -> FileHandler
 * Content comes from the folder named by the system property standin.content (default
 * "stubs/content", relative to the working directory, the project root under Maven).
 * Started by tests in the same JVM (start() is idempotent, stop()) or on its own via main().
 */
package com.branetra.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StandInServer {

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 18080;

    private static HttpServer sServer;
    private static ExecutorService sExecutor;

    private StandInServer() {
    }

    public static int port() {
        return Integer.getInteger("standin.port", DEFAULT_PORT);
    }

    public static String baseUrl() {
        return "http://" + HOST + ":" + port();
    }

    static File contentDir() {
        return new File(System.getProperty("standin.content", "stubs/content"));
    }

    /**
     * Starts the server unless it already runs. A server started by another copy of this class
     * (another class loader in the same JVM, e.g. a second Robolectric sandbox) or by main() in
     * another process also counts as running; its state is reached over HTTP below.
     */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(HOST, port()), 0);
        } catch (BindException e) {
            if (isServing()) {
                return;
            }
            throw e;
        }
        server.createContext("/s3/", new FileHandler("/s3/", "s3", true));
        server.createContext("/web/", new FileHandler("/web/", "web", false));
        server.createContext("/nc2/", new Nc2Handler());
        server.createContext("/c1/", new C1Handler());
        server.createContext("/evolver/", new EvolverHandler());
        server.createContext("/plista/", new PlistaHandler());
        server.createContext("/_standin/", new ControlHandler());
        sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(sExecutor);
        server.start();
        sServer = server;
    }

    /** Stops the server if this copy of the class started it. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
            sExecutor = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in servers on " + baseUrl() + " serving " + contentDir().getAbsolutePath());
        System.out.println("  " + baseUrl() + "/s3/  " + baseUrl() + "/nc2/  " + baseUrl() + "/c1  "
                + baseUrl() + "/evolver/  " + baseUrl() + "/plista/  " + baseUrl() + "/web/");
    }

    // ---------------------------------------------------------------------------------------
    // Test controls: they go over HTTP, so they reach the running server whichever class loader
    // or process started it.
    // ---------------------------------------------------------------------------------------

    /** Grants an entitlement to a C1 user id, as a test's own step. */
    public static void grantEntitlement(String userId, String entitlementId) throws IOException {
        control("POST", "/_standin/entitlements?userId=" + enc(userId) + "&entitlementId=" + enc(entitlementId));
    }

    public static void clearEntitlements() throws IOException {
        control("DELETE", "/_standin/entitlements");
    }

    /** Messages received by mailAPI/send, oldest first. */
    public static List<ReceivedMessage> receivedMessages() throws IOException {
        String json = control("GET", "/_standin/messages");
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, ReceivedMessage[].class)));
    }

    public static void clearReceivedMessages() throws IOException {
        control("DELETE", "/_standin/messages");
    }

    /** The user_id the login stand-in hands out for a login name. */
    public static String userIdFor(String login) {
        return EvolverHandler.userIdFor(login);
    }

    private static boolean isServing() {
        try {
            return "standin".equals(control("GET", "/_standin/ping"));
        } catch (IOException e) {
            return false;
        }
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String control(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException(method + " " + path + " -> " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(Http.readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Serves the test controls of the server started by this copy of the class. */
    private static class ControlHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if (path.equals("/_standin/ping")) {
                    Http.sendText(exchange, 200, "text/plain", "standin");
                } else if (path.equals("/_standin/entitlements") && method.equals("POST")) {
                    Http.Params query = Http.query(exchange);
                    if (query.first("userId") == null || query.first("entitlementId") == null) {
                        Http.sendText(exchange, 400, "text/plain", "userId and entitlementId required");
                        return;
                    }
                    C1Handler.grant(query.first("userId"), query.first("entitlementId"));
                    Http.sendText(exchange, 200, "text/plain", "ok");
                } else if (path.equals("/_standin/entitlements") && method.equals("DELETE")) {
                    C1Handler.clear();
                    Http.sendText(exchange, 200, "text/plain", "ok");
                } else if (path.equals("/_standin/messages") && method.equals("GET")) {
                    Http.sendText(exchange, 200, "application/json", new Gson().toJson(Nc2Handler.messages()));
                } else if (path.equals("/_standin/messages") && method.equals("DELETE")) {
                    Nc2Handler.clearMessages();
                    Http.sendText(exchange, 200, "text/plain", "ok");
                } else {
                    Http.sendText(exchange, 404, "text/plain", "not found");
                }
            } finally {
                exchange.close();
            }
        }
    }

    /** One message taken by the reader-reporter endpoint mailAPI/send. */
    public static class ReceivedMessage {
        String body;
        String telefon;
        String email;
        String imagePartName;
        String imageFileName;
        String imageContentType;
        int imageBytes;

        public String getBody() {
            return body;
        }

        public String getTelefon() {
            return telefon;
        }

        public String getEmail() {
            return email;
        }

        public String getImagePartName() {
            return imagePartName;
        }

        public String getImageFileName() {
            return imageFileName;
        }

        public String getImageContentType() {
            return imageContentType;
        }

        /** Byte count of the image part, 0 without image. */
        public int getImageBytes() {
            return imageBytes;
        }
    }
}
