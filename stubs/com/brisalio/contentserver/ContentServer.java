/*
 * Stand-in for the content server, which can't be had here. It serves a folder of sample content
 * (stubs/content) in the shape the app asks for: the application record, the entries of each
 * bundle, object versions, blobs, the featured apps list and its icons. The unlock endpoint
 * always refuses every code, since it stands in for a licence server.
 *
 * It listens on 127.0.0.1 only. It runs its own accept loop around the app's TristanHttpHandler
 * rather than TristanWebServer, whose logging needs Android, so that main() also runs on a plain
 * JVM.
 */
package com.brisalio.contentserver;

import com.brisalio.network.HandlerInterface;
import com.brisalio.network.TristanHttpHandler;
import com.brisalio.network.TristanHttpRequest;
import com.brisalio.network.TristanHttpResponse;
import com.brisalio.network.TristanWebServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    private static final String JSON = "application/json";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HandlerInterface handler = new TristanHttpHandler();
    private final File folder;
    private ServerSocket serverSocket;
    private int port;

    /** A delegate answering one method; other methods get 404. */
    private abstract class Route implements TristanWebServer.Delegate {
        private final String method;

        Route(String method) {
            this.method = method;
        }

        public void start() {
        }

        public void stop() {
        }

        public TristanHttpResponse fetch(TristanHttpRequest request) {
            try {
                return method.equals(request.method) ? answer(request.match, request.body) : notFound();
            } catch (IOException e) {
                return new TristanHttpResponse(500, "text/plain", e.toString());
            }
        }

        abstract TristanHttpResponse answer(Matcher match, byte[] body) throws IOException;
    }

    /**
     * @param folder the content: application.json, objects/, blobs/, featured.json and icons/
     */
    public ContentServer(File folder) {
        this.folder = folder;
        handler.addHandler("^/application/[^/?]+(\\?.*)?$", new Route("GET") {
            TristanHttpResponse answer(Matcher match, byte[] body) throws IOException {
                return file(new File(folder, "application.json"), JSON);
            }
        });
        handler.addHandler("^/bundle/(\\d+)(\\?.*)?$", new Route("GET") {
            TristanHttpResponse answer(Matcher match, byte[] body) throws IOException {
                return bundleEntries(Long.parseLong(match.group(1)));
            }
        });
        handler.addHandler("^/versions(\\?.*)?$", new Route("POST") {
            TristanHttpResponse answer(Matcher match, byte[] body) throws IOException {
                return versions(body);
            }
        });
        handler.addHandler("^/blob/(\\d+)/(\\d+)(\\?.*)?$", new Route("GET") {
            TristanHttpResponse answer(Matcher match, byte[] body) throws IOException {
                File blob = blobFile(Long.parseLong(match.group(1)), Long.parseLong(match.group(2)));
                return blob == null ? notFound() : file(blob, "application/octet-stream");
            }
        });
        handler.addHandler("^/tristan/1\\.0/featured(\\?.*)?$", new Route("GET") {
            TristanHttpResponse answer(Matcher match, byte[] body) throws IOException {
                String text = new String(Files.readAllBytes(new File(folder, "featured.json").toPath()), StandardCharsets.UTF_8);
                return new TristanHttpResponse(200, JSON, text.replace("{base}", "http://127.0.0.1:" + port));
            }
        });
        handler.addHandler("^/icons/([\\w.-]+)$", new Route("GET") {
            TristanHttpResponse answer(Matcher match, byte[] body) throws IOException {
                return file(new File(folder, "icons/" + match.group(1)), "image/png");
            }
        });
        handler.addHandler("^/unlock(\\?.*)?$", new Route("POST") {
            TristanHttpResponse answer(Matcher match, byte[] body) {
                return notFound();
            }
        });
    }

    /** Listens on 127.0.0.1:port. @return false when the port could not be bound */
    public boolean start(int port) {
        try {
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            return false;
        }
        this.port = port;
        final ServerSocket listening = serverSocket;
        new Thread(new Runnable() {
            public void run() {
                accept(listening);
            }
        }, "contentServer").start();
        return true;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** Serves each connection on a thread of its own until the socket is closed. */
    private void accept(ServerSocket listening) {
        try {
            while (true) {
                final Socket client = listening.accept();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            handler.handleConnection(client);
                        } catch (IOException ignored) {
                        } finally {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }).start();
            }
        } catch (IOException closed) {
            // stop() closed the socket.
        }
    }

    /** The snapshot entries of the objects the bundle lists in application.json. */
    private TristanHttpResponse bundleEntries(long bundleId) throws IOException {
        JsonNode bundle = null;
        for (JsonNode pack : mapper.readTree(new File(folder, "application.json")).path("packs")) {
            for (JsonNode candidate : pack.path("required_bundles")) {
                if (candidate.path("id").asLong() == bundleId) bundle = candidate;
            }
            for (JsonNode candidate : pack.path("optional_bundles")) {
                if (candidate.path("id").asLong() == bundleId) bundle = candidate;
            }
        }
        if (bundle == null) {
            return notFound();
        }
        ArrayNode entries = mapper.createArrayNode();
        for (JsonNode id : bundle.path("objects")) {
            File file = latestObjectFile(id.asLong());
            if (file == null) continue;
            JsonNode object = mapper.readTree(file);
            File blob = blobFile(id.asLong(), object.path("version_id").asLong());
            boolean mandatory = false;
            for (JsonNode m : bundle.path("mandatory")) {
                mandatory |= m.asLong() == id.asLong();
            }
            ObjectNode entry = entries.addObject();
            entry.put("id", id.asLong());
            entry.put("version_id", object.path("version_id").asLong());
            entry.put("type", object.path("type").asText());
            entry.put("size", file.length());
            entry.put("content_size", blob == null ? 0 : blob.length());
            entry.put("content_language", object.path("content_language").asText(""));
            entry.put("mandatory", mandatory ? 1 : 0);
            entry.put("tags", object.path("tags").asText(""));
            entry.put("product_tag", bundle.path("product_tag").asText(""));
        }
        return new TristanHttpResponse(200, JSON, mapper.writeValueAsBytes(entries));
    }

    /** Answers [{"id":"12","version_id":"3"},...] with [[12, {"result":"OK","object":{...}}],...]. */
    private TristanHttpResponse versions(byte[] body) throws IOException {
        ArrayNode reply = mapper.createArrayNode();
        for (JsonNode wanted : mapper.readTree(body)) {
            long id = wanted.path("id").asLong();
            File file = new File(folder, "objects/" + id + "_" + wanted.path("version_id").asLong() + ".json");
            ArrayNode pair = reply.addArray();
            pair.add(id);
            ObjectNode result = pair.addObject();
            if (file.isFile()) {
                result.put("result", "OK");
                result.set("object", mapper.readTree(file));
            } else {
                result.put("result", "NOT_FOUND");
            }
        }
        return new TristanHttpResponse(200, JSON, mapper.writeValueAsBytes(reply));
    }

    /** objects/<id>_<version>.json of the highest version present, or null. */
    private File latestObjectFile(long id) {
        File latest = null;
        long latestVersion = -1;
        for (File file : list("objects")) {
            Matcher m = Pattern.compile(id + "_(\\d+)\\.json").matcher(file.getName());
            if (m.matches() && Long.parseLong(m.group(1)) > latestVersion) {
                latestVersion = Long.parseLong(m.group(1));
                latest = file;
            }
        }
        return latest;
    }

    /** blobs/<id>_<version>.<ext>, or null. */
    private File blobFile(long id, long versionId) {
        for (File file : list("blobs")) {
            if (file.getName().startsWith(id + "_" + versionId + ".")) {
                return file;
            }
        }
        return null;
    }

    private File[] list(String subfolder) {
        File[] files = new File(folder, subfolder).listFiles();
        return files == null ? new File[0] : files;
    }

    private static TristanHttpResponse file(File file, String contentType) throws IOException {
        return file.isFile() ? new TristanHttpResponse(200, contentType, Files.readAllBytes(file.toPath())) : notFound();
    }

    private static TristanHttpResponse notFound() {
        return new TristanHttpResponse(404, "text/plain", "Not Found");
    }

    /** Usage: ContentServer port folder. Serves until the process is ended. */
    public static void main(String[] args) throws InterruptedException {
        ContentServer server = new ContentServer(new File(args[1]));
        if (!server.start(Integer.parseInt(args[0]))) {
            System.err.println("cannot listen on port " + args[0]);
            System.exit(1);
        }
        System.out.println("serving " + args[1] + " on http://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
