/*
 * Opens HttpURLConnections for GET, HEAD and POST and wraps each in a NetworkResponse that the
 * caller closes. A GET response already holds its response stream, and HEAD has already sent the
 * request. POST hands back the request body stream for the caller to write before close reads the
 * reply.
 */
package com.brasario.px.mobile;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.brasario.px.mobile.internal.FileUtils;

/**
 * Talks to the engagement server. A url that starts with / is taken under the base URL, a full
 * URL as it is.
 */
class NetworkClient {
    private final String baseUrl;

    NetworkClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    NetworkResponse get(String url, NetworkResponse.RequestType type) throws IOException {
        NetworkResponse response = new NetworkResponse(open(url, "GET"));
        response.inputStream = response.responseStream();
        return response;
    }

    NetworkResponse head(String url, NetworkResponse.RequestType type) throws IOException {
        NetworkResponse response = new NetworkResponse(open(url, "HEAD"));
        // Asking for the status sends the request, so status and headers are ready when the caller
        // gets the response.
        response.connection.getResponseCode();
        return response;
    }

    NetworkResponse post(String url, NetworkResponse.RequestType type) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        // Needed before getOutputStream; the body the caller writes goes out when the response is
        // read in close.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        NetworkResponse response = new NetworkResponse(connection);
        response.outputStream = connection.getOutputStream();
        return response;
    }

    private HttpURLConnection open(String url, String method) throws IOException {
        // A relative path is appended to the base: base B and /render.zip give B/render.zip.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("/") ? baseUrl + url : url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    static class NetworkResponse implements Closeable {
        enum RequestType { FETCH_ENGAGEMENTS, SYNC_ENGAGEMENTS, ENGAGEMENT_RENDER_JS }

        final HttpURLConnection connection;
        InputStream inputStream;
        OutputStream outputStream;
        String body;

        NetworkResponse(HttpURLConnection connection) {
            this.connection = connection;
        }

        /**
         * The response's body, or its error stream for a 4xx or 5xx status.
         */
        private InputStream responseStream() throws IOException {
            // From status 400 up, getInputStream throws, so the error stream is used; it can be
            // null when there is no body.
            return connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        }

        /**
         * Completes the exchange: what is left of the response is read into body once.
         */
        @Override
        public void close() throws IOException {
            // body doubles as a done flag, so a second close reads nothing; for a POST,
            // responseStream here is what sends the written body and fetches the reply.
            if (body == null) {
                InputStream in = inputStream != null ? inputStream : responseStream();
                body = in == null ? "" : FileUtils.readStream(in);
            }
        }
    }
}
