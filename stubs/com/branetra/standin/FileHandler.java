/*
 * Stand-in for a static file host: under /s3/ the S3 bucket of news JSON and images
 * (NewsCloudRESTClient, CommonUriUtils.getS3ServerURI) from content/s3/, with Last-Modified and
 * If-Modified-Since; under /web/ the plain web pages (help_url, abo_service_url, regenRadarUrl,
 * e-paper store, the weather template's data, the survey invitation of qds_invitation_url) from
 * content/web/.
 */
package com.branetra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

class FileHandler implements HttpHandler {

    private final String mPrefix;
    private final String mFolder;
    private final boolean mConditional;

    FileHandler(String prefix, String folder, boolean conditional) {
        mPrefix = prefix;
        mFolder = folder;
        mConditional = conditional;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                Http.sendText(exchange, 405, "text/plain", "method not allowed");
                return;
            }
            // The app builds some URLs as base + "/articles/...", so double slashes are folded.
            String path = exchange.getRequestURI().getPath().substring(mPrefix.length()).replaceAll("/+", "/");
            File root = new File(StandInServer.contentDir(), mFolder);
            Http.sendFile(exchange, new File(root, path), root, mConditional);
        } finally {
            exchange.close();
        }
    }
}
