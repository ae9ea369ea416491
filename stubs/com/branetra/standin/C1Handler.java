/*
 * Stand-in for C1, the Priro-Van Connector metering and entitlement service (c1_endpoint; the
 * connector SDK's UriDirector paths used by C1Helper) and its offer page (c1_template_client).
 * Not a rebuilt metering service: a user has entitlements only when a test grants them
 * (StandInServer.grantEntitlement). A tracking request whose session (session_id, the Evolver
 * session hash the app sends) belongs to a user with a granted entitlement is answered as for an
 * entitled reader, with no offer template; every other reader is an anonymous reader over the meter.
 * The HMAC signature is not checked, but the Authorization header must be present.
 */
package com.branetra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class C1Handler implements HttpHandler {

    private static final Pattern REGISTER = Pattern.compile("^/c1/tracking/service/([^/]+)/stream/?$");
    private static final Pattern TRACK = Pattern.compile("^/c1/tracking/service/([^/]+)/stream/([^/]+)$");
    private static final Pattern ENTITLEMENTS = Pattern.compile("^/c1/user/([^/]+)/entitlements$");

    private static final Pattern SESSION = Pattern.compile("\"session_id\"\\s*:\\s*\"([^\"]+)\"");

    private static final int MAX_COUNT = 3;

    /** Page views counted per tracking id. */
    private static final Map<String, Integer> sCounts = new HashMap<>();

    /** Entitlement ids granted per user id. */
    private static final Map<String, List<String>> sEntitlements = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/c1/offer.html")) {
                Http.sendFile(exchange, new File(StandInServer.contentDir(), "c1/offer.html"), StandInServer.contentDir(), false);
                return;
            }
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "unauthorized");
                error.addProperty("message", "Authorization header missing");
                Http.sendJson(exchange, 401, error);
                return;
            }
            String method = exchange.getRequestMethod();
            Matcher m;
            if (method.equals("POST") && (m = REGISTER.matcher(path)).matches()) {
                Http.body(exchange);
                JsonObject answer = new JsonObject();
                // The SDK reads the tracking id under its key.
                answer.addProperty("tracking_id", UUID.randomUUID().toString());
                answer.addProperty("service_id", m.group(1));
                Http.sendJson(exchange, 200, answer);
            } else if (method.equals("POST") && (m = TRACK.matcher(path)).matches()) {
                Matcher session = SESSION.matcher(new String(Http.body(exchange), StandardCharsets.UTF_8));
                String user = session.find() ? EvolverHandler.userOf(session.group(1)) : null;
                Http.sendJson(exchange, 200, track(m.group(2), isEntitled(user)));
            } else if (method.equals("GET") && (m = ENTITLEMENTS.matcher(path)).matches()) {
                if (Http.query(exchange).first("store_id") == null) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "bad_request");
                    error.addProperty("message", "store_id missing");
                    Http.sendJson(exchange, 400, error);
                    return;
                }
                Http.sendJson(exchange, 200, entitlements(m.group(1)));
            } else {
                Http.sendText(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * An anonymous reader over the meter: count is above max_count and an offer template is set. An
     * entitled reader is counted too, but gets no offer template.
     */
    private static JsonObject track(String trackingId, boolean entitled) {
        int count;
        synchronized (sCounts) {
            Integer before = sCounts.get(trackingId);
            count = before == null ? MAX_COUNT + 1 : before + 1;
            sCounts.put(trackingId, count);
        }
        JsonObject data = new JsonObject();
        data.addProperty("tracking_id", trackingId);
        if (!entitled) {
            data.addProperty("template_set", "standin-paywall");
            data.addProperty("template_id", "standin-offer-metered");
            data.addProperty("type", "paywall");
        }
        data.addProperty("user_status", entitled ? "entitled" : "anonymous");
        data.addProperty("info", "Stand-in meter: " + count + " of " + MAX_COUNT + " free articles read");
        data.addProperty("status", entitled ? "granted" : "blocked");
        data.addProperty("max_count", MAX_COUNT);
        data.addProperty("count", count);
        JsonArray products = new JsonArray();
        products.add("standin-product-digital");
        data.add("products_ids", products);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static boolean isEntitled(String userId) {
        synchronized (sEntitlements) {
            List<String> granted = userId == null ? null : sEntitlements.get(userId);
            return granted != null && !granted.isEmpty();
        }
    }

    private static JsonObject entitlements(String userId) {
        JsonArray list = new JsonArray();
        synchronized (sEntitlements) {
            List<String> granted = sEntitlements.get(userId);
            if (granted != null) {
                for (String id : granted) {
                    JsonObject entitlement = new JsonObject();
                    entitlement.addProperty("entitlement_id", id);
                    list.add(entitlement);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("entitlements", list);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    static void grant(String userId, String entitlementId) {
        synchronized (sEntitlements) {
            List<String> granted = sEntitlements.get(userId);
            if (granted == null) {
                granted = new ArrayList<>();
                sEntitlements.put(userId, granted);
            }
            granted.add(entitlementId);
        }
    }

    static void clear() {
        synchronized (sEntitlements) {
            sEntitlements.clear();
        }
    }
}
