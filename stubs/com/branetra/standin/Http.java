/*
 * Shared HTTP plumbing of the stand-in servers (StandInServer): reading requests (query, URL-encoded
 * form, multipart form), answering text/JSON, and serving content files with Last-Modified and
 * If-Modified-Since -> 304 as the app's fetchers (ArticleFetcherJob, RessortFetcherJob,
 * StartDataFetcherJob, ...) use them.
 */
package com.branetra.standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Request helpers fill a Params map or a list of Parts. form() parses the query before the body,
 * so query values come first in each name's list. Multipart bodies are cut into Parts at each
 * boundary delimiter, and scanning stops at the closing "--" delimiter or at any malformed part.
 * Replies go through sendBytes, which sends headers but no body for HEAD or for empty data.
 * sendFile rounds the file time down to whole seconds, to match the second-precision Last-Modified
 * header it sends, and then compares that time with the parsed If-Modified-Since.
 */
final class Http {

    /** The app's Cache.toHTTPDateFormat sends this form instead of an RFC 1123 date. */
    private static final DateTimeFormatter APP_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss z", Locale.US);

    private Http() {
    }

    /** Request parameters by name; a trailing "[]" in a name is dropped. */
    static class Params {
        final Map<String, List<String>> values = new LinkedHashMap<>();

        void add(String name, String value) {
            if (name.endsWith("[]")) {
                name = name.substring(0, name.length() - 2);
            }
            List<String> list = values.get(name);
            if (list == null) {
                list = new ArrayList<>();
                values.put(name, list);
            }
            list.add(value);
        }

        String first(String name) {
            List<String> list = values.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        List<String> all(String name) {
            List<String> list = values.get(name);
            return list == null ? new ArrayList<String>() : list;
        }
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        return readAll(exchange.getRequestBody());
    }

    static Params query(HttpExchange exchange) {
        Params params = new Params();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
        return params;
    }

    /** Query plus an application/x-www-form-urlencoded body. */
    static Params form(HttpExchange exchange) throws IOException {
        Params params = query(exchange);
        parseUrlEncoded(new String(body(exchange), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseUrlEncoded(String raw, Params params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> multipart(HttpExchange exchange) throws IOException {
        List<Part> parts = new ArrayList<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "");
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        byte[] data = body(exchange);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(data, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            int dataStart = headerEnd + 4;
            part.data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(data, dataStart, part.data, 0, part.data.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        String key = "; " + name + "=\"";
        int i = header.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = header.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int end = header.indexOf('"', i + key.length());
        return end < 0 ? null : header.substring(i + key.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        sendBytes(exchange, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        sendText(exchange, status, "application/json",
                new GsonBuilder().disableHtmlEscaping().create().toJson(json));
    }

    static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (data.length == 0 ? -1 : data.length));
        if (!head && data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /**
     * Serves a file that must lie inside the folder root. Answers 304 without body when
     * If-Modified-Since is not older than the file (whole seconds), else the file with its
     * Last-Modified date.
     */
    static void sendFile(HttpExchange exchange, File file, File root, boolean conditional) throws IOException {
        if (!file.isFile() || !isInside(file, root)) {
            sendText(exchange, 404, "text/plain", "not found");
            return;
        }
        long lastModified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (conditional && since != null) {
            long sinceMillis = parseDate(since);
            if (sinceMillis >= 0 && lastModified <= sinceMillis) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        }
        sendBytes(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static boolean isInside(File file, File folder) throws IOException {
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    /** RFC 1123 dates and the app's own form; -1 when neither fits. */
    static long parseDate(String value) {
        try {
            return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // try the app's form below
        }
        try {
            return ZonedDateTime.parse(value, APP_DATE).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
