/*
 * Stand-in for the Plista recommendation API (plista_url; PlistaRestClient, both forms that
 * R.bool.new_plista picks between): answers `count` other articles of the content, in the shape
 * PlistaRecommendation reads, followed by `adcount` advertisement entries of type "pet".
 */
package com.branetra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks the method and the path, and requires a Basic header only on the old form. It then parses
 * count and adcount, where a missing or non-numeric count gives 400. The article list starts after
 * the last article whose node id equals objectid.
 */
class PlistaHandler implements HttpHandler {

    /** Old form, which also sends Basic authorization of domain id and API key. */
    private static final Pattern OLD_FORM = Pattern.compile("^/plista/recommendation/[^/]+/app/?$");
    private static final Pattern NEW_FORM = Pattern.compile("^/plista/recommendation/?$");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean oldForm = OLD_FORM.matcher(path).matches();
            if (!"GET".equals(exchange.getRequestMethod()) || !(oldForm || NEW_FORM.matcher(path).matches())) {
                Http.sendText(exchange, 404, "text/plain", "not found");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (oldForm && (authorization == null || !authorization.startsWith("Basic "))) {
                Http.sendText(exchange, 401, "text/plain", "Basic authorization required");
                return;
            }
            Http.Params query = Http.query(exchange);
            int count;
            int adCount;
            try {
                count = Integer.parseInt(query.first("count"));
                adCount = query.first("adcount") == null ? 0 : Integer.parseInt(query.first("adcount"));
            } catch (NumberFormatException e) {
                Http.sendText(exchange, 400, "text/plain", "count and adcount must be numbers");
                return;
            }
            Http.sendJson(exchange, 200, recommendations(query.first("objectid"), count, adCount));
        } finally {
            exchange.close();
        }
    }

    /** Articles following the given one in content order (wrapping round), then the ads. */
    private static JsonArray recommendations(String objectId, int count, int adCount) throws IOException {
        List<JsonObject> articles = Content.articles();
        int start = 0;
        for (int i = 0; i < articles.size(); i++) {
            if (Content.nodeId(articles.get(i)).equals(objectId)) {
                start = i + 1;
            }
        }
        JsonArray answer = new JsonArray();
        for (int i = 0; i < articles.size() && answer.size() < count; i++) {
            JsonObject article = articles.get((start + i) % articles.size());
            String nodeId = Content.nodeId(article);
            if (nodeId.equals(objectId)) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("url", StandInServer.baseUrl() + "/s3/articles/article_" + nodeId + ".json");
            entry.addProperty("status", "ok");
            entry.addProperty("title", Content.string(article, "title"));
            entry.addProperty("text", Content.string(article, "teaserText"));
            entry.addProperty("img", Content.string(article, "imageURL"));
            entry.addProperty("imglong", Content.string(article, "imageURL"));
            entry.addProperty("objectid", nodeId);
            entry.addProperty("type", "article");
            entry.addProperty("kicker", Content.string(article, "ressortTitle"));
            answer.add(entry);
        }
        for (int i = 1; i <= adCount; i++) {
            JsonObject ad = new JsonObject();
            ad.addProperty("url", StandInServer.baseUrl() + "/web/aboservice.html");
            ad.addProperty("status", "ok");
            ad.addProperty("title", "Anzeige: Das Stand-in Digital-Abo");
            ad.addProperty("text", "Alle Artikel lesen, jederzeit kündbar.");
            ad.addProperty("img", StandInServer.baseUrl() + "/s3/images/ad.png");
            ad.addProperty("imglong", StandInServer.baseUrl() + "/s3/images/ad.png");
            ad.addProperty("objectid", "standin-ad-" + i);
            ad.addProperty("type", "pet");
            ad.addProperty("kicker", "Anzeige");
            answer.add(ad);
        }
        return answer;
    }
}
