/*
 * The stand-in news content as the computing stand-ins (NC2 API, Plista) read it: the ressort and
 * article JSON files under content/s3/, read afresh on every request so edits show at once.
 */
package com.branetra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Content {

    private Content() {
    }

    static File s3(String relativePath) {
        return new File(new File(StandInServer.contentDir(), "s3"), relativePath);
    }

    static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The file name RessortFetcherJob asks for: "politik" becomes "ressort_politik_1.json". */
    static String ressortFileName(String path) {
        if (!path.startsWith("ressort") && !path.startsWith("special-ressort")) {
            path = "ressort_" + path;
        }
        if (!path.endsWith(".json")) {
            path = path + "_1.json";
        }
        return path;
    }

    /** The ressort file for a path as the app sends it, or null. */
    static JsonObject ressort(String path) throws IOException {
        File file = s3("ressorts/" + ressortFileName(path));
        return file.isFile() ? read(file).getAsJsonObject() : null;
    }

    /**
     * Every article listed in a ressort file (all pages), once per node id, in file order, as the
     * ressort lists it (the teaser form).
     */
    static List<JsonObject> articles() throws IOException {
        Map<String, JsonObject> articles = new LinkedHashMap<>();
        File[] files = s3("ressorts").listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            JsonElement list = read(file).getAsJsonObject().get("articles");
            if (list == null || !list.isJsonArray()) {
                continue;
            }
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject article = element.getAsJsonObject();
                String nodeId = nodeId(article);
                if (!articles.containsKey(nodeId)) {
                    articles.put(nodeId, article);
                }
            }
        }
        return new ArrayList<>(articles.values());
    }

    static String nodeId(JsonObject article) {
        String nodeId = string(article, "articleNodeId");
        if (nodeId == null) {
            String url = string(article, "articleURL");
            nodeId = url == null ? "" : url.replace("article_", "").replace(".json", "");
        }
        return nodeId;
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * The articles whose title, teaser or text (from the full article file) contains the query,
     * ignoring case. An empty query matches nothing.
     */
    static List<JsonObject> search(String query) throws IOException {
        List<JsonObject> hits = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) {
            return hits;
        }
        String needle = query.trim().toLowerCase(Locale.GERMAN);
        for (JsonObject article : articles()) {
            JsonObject full = article;
            File file = s3("articles/article_" + nodeId(article) + ".json");
            if (file.isFile()) {
                full = read(file).getAsJsonObject();
            }
            String text = value(full, "title") + "\n" + value(full, "teaserText") + "\n" + value(full, "content");
            if (text.toLowerCase(Locale.GERMAN).contains(needle)) {
                hits.add(article);
            }
        }
        return hits;
    }

    private static String value(JsonObject object, String name) {
        String value = string(object, name);
        return value == null ? "" : value;
    }

    /** A Ressort answer for a search or search item (topic). */
    static JsonObject searchRessort(String query, boolean topic) throws IOException {
        List<JsonObject> hits = search(query);
        JsonObject ressort = new JsonObject();
        ressort.addProperty("ressortTitle", query);
        ressort.addProperty("title", query);
        ressort.addProperty("searchItem", query);
        ressort.addProperty("topic", topic);
        ressort.addProperty("showTopic", topic);
        if (!hits.isEmpty() && string(hits.get(0), "imageURL") != null) {
            ressort.addProperty("searchImage", string(hits.get(0), "imageURL"));
        }
        JsonArray articles = new JsonArray();
        for (JsonObject hit : hits) {
            articles.add(hit);
        }
        ressort.add("articles", articles);
        return ressort;
    }
}
