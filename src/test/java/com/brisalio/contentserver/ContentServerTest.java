package com.brisalio.contentserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ContentServerTest {

    private static HttpURLConnection post(int port, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    @Test
    public void servesVersionsAndBlobsAndRefusesUnlock() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        ContentServer server = new ContentServer(new java.io.File("stubs/content"));
        assertTrue(server.start(port));
        try {
            HttpURLConnection versions = post(port, "/versions", "[{\"id\":\"2\",\"version_id\":\"1\"},{\"id\":\"15\",\"version_id\":\"1\"}]");
            assertEquals("application/json", versions.getContentType());
            JsonNode reply;
            try (InputStream in = versions.getInputStream()) {
                reply = new ObjectMapper().readTree(in);
            }
            assertEquals(2, reply.size());
            assertEquals(2, reply.get(0).get(0).asLong());
            assertEquals("OK", reply.get(0).get(1).get("result").asText());
            assertEquals("stop", reply.get(0).get(1).get("object").get("type").asText());
            assertEquals("OK", reply.get(1).get(1).get("result").asText());
            assertEquals("stop1_en.wav", reply.get(1).get(1).get("object").get("name").asText());

            HttpURLConnection blob = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/blob/15/1").openConnection();
            try (InputStream in = blob.getInputStream()) {
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/blobs/15_1.wav")), in.readAllBytes());
            }

            assertEquals(404, post(port, "/unlock", "{\"code\":\"1234\"}").getResponseCode());
        } finally {
            server.stop();
        }
    }
}
