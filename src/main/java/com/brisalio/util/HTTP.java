/*
 * Each use builds a fresh request object, and sendAs stores a body that turns the request into one
 * with output. get or post then opens a new connection, sends the request, reads the whole reply
 * into memory and disconnects. The builder keeps mutable fields without locking.
 */
package com.brisalio.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A small blocking HTTP client: {@code HTTP.to(url).get().getContentAsChars()} or
 * {@code HTTP.to(url).sendAs(type, body).post().getCode()}.
 */
public class HTTP {

    private final String url;
    private String contentType;
    private String body;

    private HTTP(String url) {
        this.url = url;
    }

    public static HTTP to(String url) {
        return new HTTP(url);
    }

    public HTTP sendAs(String contentType, String body) {
        this.contentType = contentType;
        this.body = body;
        return this;
    }

    public Response get() throws IOException {
        return request("GET");
    }

    public Response post() throws IOException {
        return request("POST");
    }

    private Response request(String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Without sendAs no body is written, so a POST goes out empty.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes under 400 read the normal stream, and 400 and above read the error stream. The
            // error stream may be null when the server sent no body, which leaves content empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] content = new byte[0];
            if (in != null) {
                try {
                    content = ByteStreams.toByteArray(in);
                } finally {
                    in.close();
                }
            }
            // The reply is read fully before the finally block disconnects, so Response holds only
            // bytes.
            return new Response(code, content);
        } finally {
            connection.disconnect();
        }
    }

    public static class Response {
        private final int code;
        private final byte[] content;

        Response(int code, byte[] content) {
            this.code = code;
            this.content = content;
        }

        public int getCode() {
            return code;
        }

        /**
         * Decoded as UTF-8, whatever charset the server declared.
         */
        public String getContentAsChars() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }
}
