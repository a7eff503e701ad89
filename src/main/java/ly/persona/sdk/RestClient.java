/*
 * Sends a request by joining its base URL, path and query string, opening a connection with
 * 15-second connect and read timeouts, letting the request configure the connection, and writing
 * the JSON body when there is one. The whole reply is then read as UTF-8 into a Response.
 * Response.isError is the error test the parsers share.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a RestRequest over HttpURLConnection and returns the status and body, reading the error
 * stream for error statuses.
 */
final class RestClient {

    private static final int TIMEOUT_MILLIS = 15000;

    Response send(RestRequest request) throws IOException {
        // The three parts are joined with no separators, so the path and the query string have to
        // bring their own "/" and "?".
        URL url = new URL(request.getBaseUrl() + request.getUrl() + request.getQueryString());
        HttpURLConnection connection = createConnection(url);
        try {
            request.applyToConnection(connection);
            String body = request.getJsonBody();
            // Output is enabled only when there is a body; getOutputStream throws when doOutput is
            // false.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 or more getInputStream throws, so the error stream is read
            // instead and the body is kept. That stream can be null, which read maps to "".
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getErrorStream() : connection.getInputStream();
            Response response = new Response(status, read(in));
            Logger.logDebugTagged(request.getTag(), status + " " + url);
            return response;
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream yields an empty body, which the parsers treat as no answer.
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) >= 0) {
                out.write(buffer, 0, length);
            }
            // Decoding happens only after all bytes are collected, so a multibyte character split
            // across two buffer reads stays intact.
            return out.toString("UTF-8");
        }
    }

    static final class Response {
        private final int statusCode;
        private final String body;

        Response(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        String getBody() {
            return body;
        }

        int getStatusCode() {
            return statusCode;
        }

        /**
         * A missing response or an HTTP status of 400 or more.
         */
        static boolean isError(Response response) {
            // For example, 404 and 500 count as errors, while 200 and 302 do not.
            return response == null || response.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST;
        }

        @Override
        public String toString() {
            // Gives for example "500 oops", or just "204" when the body is empty.
            return statusCode + (TextUtils.isEmpty(body) ? "" : " " + body);
        }
    }
}
