/*
 * Stand-in for the Evolver login API (evolver_endpoint: login, logout, check-login as
 * EvolverRESTClient / EvolverRequest / EvolverResponse use them) and its login page
 * (evolver_ui_url). Not a rebuilt sign-in service: any non-empty login and password get a session;
 * sessions live in memory. The shu-auth signature is not checked.
 */
package com.branetra.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class EvolverHandler implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Live sessions: hash -> token. */
    private static final Map<String, String> sSessions = new HashMap<>();

    /** The user id of each live session: hash -> user id. */
    private static final Map<String, String> sUsers = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/evolver/login.html")) {
                Http.sendFile(exchange, new File(StandInServer.contentDir(), "evolver/login.html"), StandInServer.contentDir(), false);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                Http.sendText(exchange, 404, "text/plain", "not found");
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(Http.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                Http.sendJson(exchange, 400, error("bad_request", "Request body is not a JSON object"));
                return;
            }
            if (path.equals("/evolver/login")) {
                login(exchange, request);
            } else if (path.equals("/evolver/logout")) {
                boolean ended;
                synchronized (sSessions) {
                    ended = isLive(request) && sSessions.remove(Content.string(request, "hash")) != null
                            && sUsers.remove(Content.string(request, "hash")) != null;
                }
                if (ended) {
                    Http.sendJson(exchange, 200, new JsonObject());
                } else {
                    Http.sendJson(exchange, 401, error("not_logged_in", "No such session"));
                }
            } else if (path.equals("/evolver/check-login")) {
                boolean live;
                synchronized (sSessions) {
                    live = isLive(request);
                }
                if (live) {
                    Http.sendJson(exchange, 200, new JsonObject());
                } else {
                    Http.sendJson(exchange, 401, error("not_logged_in", "No such session"));
                }
            } else {
                Http.sendText(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void login(HttpExchange exchange, JsonObject request) throws IOException {
        String login;
        String password;
        try {
            login = decode(Content.string(request, "login_or_email"));
            password = decode(Content.string(request, "password"));
        } catch (IllegalArgumentException e) {
            Http.sendJson(exchange, 400, error("bad_request", "login_or_email and password must be Base64"));
            return;
        }
        if (login.trim().isEmpty() || password.isEmpty()) {
            Http.sendJson(exchange, 401, error("invalid_credentials", "Benutzername oder Passwort falsch"));
            return;
        }
        String hash = randomHex();
        String token = randomHex();
        synchronized (sSessions) {
            sSessions.put(hash, token);
            sUsers.put(hash, userIdFor(login));
        }
        JsonObject session = new JsonObject();
        session.addProperty("hash", hash);
        session.addProperty("token", token);
        session.addProperty("user_id", userIdFor(login));
        session.addProperty("login", Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        session.addProperty("c1_tracking_id", Content.string(request, "c1_tracking_id"));
        Http.sendJson(exchange, 200, session);
    }

    private static boolean isLive(JsonObject request) {
        String hash = Content.string(request, "hash");
        String token = Content.string(request, "token");
        return hash != null && token != null && token.equals(sSessions.get(hash));
    }

    /** The user id of a live session's hash, or null. */
    static String userOf(String hash) {
        synchronized (sSessions) {
            return hash == null ? null : sUsers.get(hash);
        }
    }

    private static String decode(String base64) {
        return base64 == null ? "" : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /** A stable user id per login name (case ignored). */
    static String userIdFor(String login) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    login.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return "standin-user-" + String.format("%032x", new BigInteger(1, digest)).substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }

    private static JsonObject error(String code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("error_text", text);
        return error;
    }
}
