/*
 * Keeps delegates in a list guarded by the object's monitor, so the first registered pattern that
 * matches a path wins. handleConnection parses the request line, headers and a Content-Length body
 * without the lock, then copies the list under it. It runs the chosen delegate's fetch and writes
 * a response that always says Connection: close, leaving the socket open for the caller.
 */
package com.brisalio.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one HTTP/1.x request from a socket, gives it to the first delegate whose pattern matches
 * its path and writes the delegate's response, or 404 when none matches. Delegates are started
 * when added and stopped when removed.
 */
public class TristanHttpHandler implements HandlerInterface {

    private static class Entry {
        final Pattern pattern;
        final TristanWebServer.Delegate delegate;

        Entry(Pattern pattern, TristanWebServer.Delegate delegate) {
            this.pattern = pattern;
            this.delegate = delegate;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    @Override
    public synchronized void addHandler(String regex, TristanWebServer.Delegate delegate) {
        // A bad regex throws PatternSyntaxException before anything is added or started.
        entries.add(new Entry(Pattern.compile(regex), delegate));
        delegate.start();
    }

    @Override
    public synchronized void removeHandler(TristanWebServer.Delegate delegate) {
        // Walks backwards so a removal does not shift an unvisited entry; a delegate added twice
        // is removed and stopped twice.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).delegate == delegate) {
                entries.remove(i).delegate.stop();
            }
        }
    }

    @Override
    public synchronized void clearHandlers() {
        for (Entry entry : entries) {
            entry.delegate.stop();
        }
        entries.clear();
    }

    @Override
    public synchronized int handlerCount() {
        return entries.size();
    }

    @Override
    public void handleConnection(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // Example: "GET /a?b=1 HTTP/1.1" gives method GET and path /a?b=1, while an empty or
        // one-word line gets 400.
        String[] requestLine = readLine(in).split(" ");
        if (requestLine.length < 2) {
            write(socket.getOutputStream(), new TristanHttpResponse(400, "text/plain", "Bad Request"));
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        // Headers end at the first empty line, which end of stream also produces. Names are
        // lower-cased, a repeated header keeps its last value, and lines with no name before a
        // colon are dropped.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // A non-numeric Content-Length throws NumberFormatException, and readFully throws
        // EOFException if the body ends early.
        byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
        // The same buffered stream is wrapped, so bytes already buffered while reading headers are
        // not lost.
        new DataInputStream(in).readFully(body);

        // The path keeps its query string, so patterns must allow for it.
        String path = requestLine[1];
        TristanHttpResponse response = new TristanHttpResponse(404, "text/plain", "Not Found");
        List<Entry> current;
        // The copy lets fetch run unlocked, so handlers can change meanwhile; a delegate removed
        // after the copy may still serve this request.
        synchronized (this) {
            current = new ArrayList<>(entries);
        }
        for (Entry entry : current) {
            Matcher matcher = entry.pattern.matcher(path);
            if (matcher.matches()) {
                response = entry.delegate.fetch(new TristanHttpRequest(requestLine[0], path, headers, body, matcher));
                break;
            }
        }
        write(socket.getOutputStream(), response);
    }

    private static String readLine(InputStream in) throws IOException {
        // Reads bytes up to LF, drops every CR and maps each byte to one character; at end of
        // stream it returns what it has.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void write(OutputStream out, TristanHttpResponse response) throws IOException {
        // The reason phrase is OK below 400 and Error otherwise, so 404 gives "HTTP/1.1 404
        // Error"; Content-Length counts body bytes.
        String head = "HTTP/1.1 " + response.code + " " + (response.code < 400 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + response.contentType + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }
}
