/*
 * Stand-in for the NC2 / Newscloud API (NewsNC2RESTClient, CommonUriUtils.getNewscloudServerUri):
 * search, the flip view assembled from the content, push category registrations per device token
 * (in memory) and the reader-reporter mail endpoint (messages kept in memory).
 */
package com.branetra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dispatches on the path after /nc2/ and closes each exchange in a finally block. The per-token
 * category sets and the received messages sit in static collections that all handler instances
 * share, and each access synchronizes on the collection it uses. messages() returns a copy, so
 * callers get a snapshot that later requests do not change.
 */
class Nc2Handler implements HttpHandler {

    private static final String PREFIX = "/nc2/";

    /** Push categories per device token. */
    private static final Map<String, Set<String>> sCategories = new HashMap<>();

    private static final List<StandInServer.ReceivedMessage> sMessages = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.equals("search/searchJSON")) {
                Http.sendJson(exchange, 200, Content.searchRessort(Http.query(exchange).first("q"), false));
            } else if (path.equals("flipapi/reloadSearchItem")) {
                Http.sendJson(exchange, 200, Content.searchRessort(Http.query(exchange).first("searchItem"), true));
            } else if (path.equals("flipapi/getflipview") && post) {
                Http.Params form = Http.form(exchange);
                Http.sendJson(exchange, 200, flipView(form.all("ressortPath"), form.all("searchItem")));
            } else if (path.startsWith("pushNotification/")) {
                push(exchange, path.substring("pushNotification/".length()), post);
            } else if (path.equals("mailAPI/send") && post) {
                mail(exchange);
            } else {
                Http.sendText(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * StartData: breaking news and top teaser of flip/flipView.json, then each ressort asked for
     * (its file with its articles, under the path as asked), then one Ressort per search item.
     */
    private static JsonObject flipView(List<String> ressortPaths, List<String> searchItems) throws IOException {
        JsonObject flip = Content.read(Content.s3("flip/flipView.json")).getAsJsonObject();
        JsonObject startData = new JsonObject();
        if (flip.has("breakingNews")) {
            startData.add("breakingNews", flip.get("breakingNews"));
        }
        JsonArray ressorts = new JsonArray();
        JsonElement flipRessorts = flip.get("ressorts");
        if (flipRessorts != null && flipRessorts.isJsonArray()) {
            for (JsonElement element : flipRessorts.getAsJsonArray()) {
                String title = Content.string(element.getAsJsonObject(), "ressortTitle");
                if (title != null && title.trim().replaceAll("\\s+", " ").equalsIgnoreCase("TOPTEASER")) {
                    ressorts.add(element);
                }
            }
        }
        for (String path : ressortPaths) {
            JsonObject ressort = Content.ressort(path);
            if (ressort != null) {
                ressort.addProperty("ressortPath", path);
                ressorts.add(ressort);
            }
        }
        startData.add("ressorts", ressorts);
        JsonArray topics = new JsonArray();
        for (String item : searchItems) {
            topics.add(Content.searchRessort(item, true));
        }
        startData.add("searchItems", topics);
        return startData;
    }

    private static void push(HttpExchange exchange, String action, boolean post) throws IOException {
        if (action.equals("pushCategories")) {
            String token = Http.query(exchange).first("token");
            JsonArray names = new JsonArray();
            synchronized (sCategories) {
                Set<String> categories = token == null ? null : sCategories.get(token);
                if (categories != null) {
                    for (String name : categories) {
                        names.add(name);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("categories", names);
            Http.sendJson(exchange, 200, answer);
            return;
        }
        if (!post) {
            Http.sendText(exchange, 404, "text/plain", "not found");
            return;
        }
        Http.Params form = Http.form(exchange);
        String token = form.first("deviceToken");
        if (token == null || token.isEmpty()) {
            Http.sendText(exchange, 400, "application/json", "false");
            return;
        }
        synchronized (sCategories) {
            Set<String> categories = sCategories.get(token);
            if (categories == null) {
                categories = new LinkedHashSet<>();
                sCategories.put(token, categories);
            }
            if (action.equals("addDeviceToPushCategories/") || action.equals("addDeviceToPushCategories")) {
                categories.addAll(form.all("categoryNames"));
            } else if (action.equals("removeDeviceFromPushCategories/") || action.equals("removeDeviceFromPushCategories")) {
                categories.removeAll(form.all("categoryNames"));
            } else if (action.equals("removeDeviceFromAllPushCategories")) {
                sCategories.remove(token);
            } else {
                Http.sendText(exchange, 404, "text/plain", "not found");
                return;
            }
        }
        Http.sendText(exchange, 200, "application/json", "true");
    }

    /** Keeps the parts body, telefon, email and an optional image part (any part with a file name). */
    private static void mail(HttpExchange exchange) throws IOException {
        StandInServer.ReceivedMessage message = new StandInServer.ReceivedMessage();
        for (Http.Part part : Http.multipart(exchange)) {
            if (part.fileName != null) {
                message.imagePartName = part.name;
                message.imageFileName = part.fileName;
                message.imageContentType = part.contentType;
                message.imageBytes = part.data.length;
            } else if ("body".equals(part.name)) {
                message.body = part.text();
            } else if ("telefon".equals(part.name)) {
                message.telefon = part.text();
            } else if ("email".equals(part.name)) {
                message.email = part.text();
            }
        }
        if (message.body == null || message.body.isEmpty()) {
            Http.sendText(exchange, 400, "application/json", "false");
            return;
        }
        synchronized (sMessages) {
            sMessages.add(message);
        }
        Http.sendText(exchange, 200, "application/json", "true");
    }

    static List<StandInServer.ReceivedMessage> messages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    static void clearMessages() {
        synchronized (sMessages) {
            sMessages.clear();
        }
    }
}
